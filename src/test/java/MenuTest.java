/*
 * JUnit runs these in name order on one fresh game, and each starts and ends at the main menu
 * (screen state 4). pick, enterCode and quitToMenu steer the menus by keys and wait for the screen
 * each leads to; FlowTest reuses them.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The menus on one running game, in order: each test leaves the game at the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory");
        Phone.toMenu(false);
    }

    /**
     * Right moves the cursor one item. Eight presses cover all items with room to spare, and the
     * assert fails at once if the item never comes up.
     */
    static void pick(int item) {
        for (int i = 0; i < 8 && Phone.num("menuIndex") != item; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(item, Phone.num("menuIndex"));
        Phone.press(Phone.FIRE);
    }

    // types a code into the secret code screen and waits for the menu
    static void enterCode(int... digits) {
        pick(2);
        for (int digit : digits) {
            Phone.press(digit);
        }
        Phone.waitFor("the menu", () -> Phone.num("screenState") == 4, 10);
    }

    /**
     * Opens the pause menu, picks its third item, then answers the quit question with the right
     * soft key.
     */
    static void quitToMenu() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Phone.num("screenState") == 5, 10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the quit question", () -> Phone.num("screenState") == 23, 10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.num("screenState") == 4, 10);
    }

    @Test
    public void a_noSoundReachesTheMenuWithTheTitleDrawn() {
        // Sound starts off and the cursor on item 1, since item 0 is skipped while nothing is
        // saved.
        assertEquals(0, Phone.num("soundEnabled"));
        assertEquals(1, Phone.num("menuIndex"));
        // the title piece 21 was drawn into the menu's background
        assertEquals(0xff884466, Phone.pixel("mapImage", 200, 60));
    }

    @Test
    public void b_menuCyclesBothWaysAndSkipsContinue() {
        // Right runs from 2 to 6 and wraps to 1, never 0; Left from 1 wraps back to 6.
        int[] right = {2, 3, 4, 5, 6, 1};
        for (int item : right) {
            Phone.press(Phone.RIGHT);
            assertEquals(item, Phone.num("menuIndex"));
        }
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.num("menuIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("menuIndex"));
    }

    @Test
    public void c_soundItemFlipsItsLabelAndTheTitleMusic() {
        pick(4);
        assertEquals(1, Phone.num("soundEnabled"));
        // Both sound labels are ten characters long, hence the trailing space in the On label.
        assertEquals("Sound: On ", ((String[]) Phone.get("menuLabels"))[4]);
        assertNotNull(Phone.get("musicPlayer"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("soundEnabled"));
        assertEquals("Sound: Off", ((String[]) Phone.get("menuLabels"))[4]);
        assertNull(Phone.get("musicPlayer"));
    }

    @Test
    public void d_controlsPagesTurnBothWaysAndGoBack() {
        pick(3);
        assertEquals(1, Phone.num("menuPage"));
        int pages = ((String[][]) Phone.get("storyPages"))[16].length;
        // Pressing once more than there are pages shows that the index stops at the last page
        // instead of wrapping; Left then steps back one.
        for (int i = 0; i < pages + 1; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(pages - 1, Phone.num("storyPageIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(pages - 2, Phone.num("storyPageIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("menuPage"));
        assertEquals(4, Phone.num("screenState"));
    }

    @Test
    public void e_aboutShowsSixPagesOneWithTheVersion() {
        pick(5);
        assertEquals(6, Phone.num("screenState"));
        // After seven presses on six pages, stateTimer holds the page index and stops at 5.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(5, Phone.num("stateTimer"));
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.num("stateTimer"));
        assertTrue(((String[][]) Phone.get("storyPages"))[18][0].endsWith("\nVersion "));
        assertEquals("1.0.0", Phone.get("appVersion"));
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.num("screenState"));
    }

    @Test
    public void f_startLoadsChapterOneToPlay() {
        pick(1);
        Phone.waitFor("the intro card", () -> Phone.num("screenState") == 9, 20);
        assertEquals(1, Phone.num("chapter"));
        assertEquals(0, Phone.num("storyRow"));
        // Chapter one's map is 48 cells wide, and the agent starts at world x 24.
        assertEquals(48, Phone.num("mapWidth"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.num("screenState") == 0, 10);
        Object agent = Phone.get("playerActor");
        assertEquals(24, Phone.field(agent, "posX") >> 8);
        assertEquals(Phone.field(agent, "slot"), Phone.num("playerSlot"));
        quitToMenu();
    }

    @Test
    public void g_wrongCodeSaysSoAndChangesNothing() {
        pick(2);
        // Item 2 opens screen 19, where the digits are typed; the left soft key leaves it.
        assertEquals(19, Phone.num("screenState"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.num("screenState"));
        // A wrong code stays as typed but unlocks nothing.
        enterCode('1', '2', '3', '4');
        assertEquals("1234", Phone.get("secretCodeInput"));
        assertEquals(0, Phone.at("unlockFlags", 0));
        assertEquals(1, Phone.num("maxChapter"));
    }

    @Test
    public void h_carnageCodeOpensEveryChapter() {
        enterCode('1', '9', '8', '4');
        // Code 1984 sets unlock flag 0 and opens all seven chapters. Left from item 1 now reaches
        // item 0, which test b skipped.
        assertEquals(1, Phone.at("unlockFlags", 0));
        assertEquals(7, Phone.num("maxChapter"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("menuIndex"));
    }

    @Test
    public void i_chapterSelectLoadsEachChapterToItsIntroCard() {
        for (int chapter = 1; chapter <= 7; chapter++) {
            pick(1);
            // With the chapters open, Start shows a chapter picker (menuPage 2) where each Right
            // press steps the chosen chapter.
            assertEquals(2, Phone.num("menuPage"));
            for (int i = 1; i < chapter; i++) {
                Phone.press(Phone.RIGHT);
            }
            assertEquals(chapter, Phone.num("chapterSelect"));
            Phone.press(Phone.FIRE);
            Phone.waitFor("the intro card", () -> Phone.num("screenState") == 9, 20);
            assertEquals(chapter, Phone.num("chapter"));
            // Story rows are 3 apart for chapters 1 to 3 and 1 apart after that: chapter 2 uses
            // row 3 and chapter 5 row 10.
            assertEquals(chapter < 4 ? 3 * chapter - 3 : chapter + 5, Phone.num("storyRow"));
            assertNotNull(Phone.get("tileAtlasA"));
            // Weapon 3 starts every chapter with 5000 rounds.
            assertEquals(5000, Phone.at("weaponAmmo", 3));
            Phone.press(Phone.FIRE);
            Phone.waitFor("play", () -> Phone.num("screenState") == 0, 10);
            quitToMenu();
        }
        pick(1);
        // Seven presses from chapter 1 wrap the picker to 0, where Fire returns to the main menu
        // page.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, Phone.num("chapterSelect"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("menuPage"));
    }

    @Test
    public void j_exitAsksThenEndsTheMidlet() {
        pick(6);
        assertEquals(22, Phone.num("screenState"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.num("screenState"));
        pick(6);
        // The key goes straight to the display's keyPressed to answer the exit question with yes;
        // the run loop then ends with screen state -1.
        Phone.display().keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor("the end of the run loop", () -> Phone.num("screenState") == -1, 10);
    }
}
