/*
 * JUnit runs these in name order on one running game, each picking up where the last left it. A
 * fresh home directory means the file-kept game starts with nothing saved. Phone presses keys and
 * reads the game's fields, while MenuTest, PlayTest and PartsTest supply shared steps.
 */
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The chapter flow on one game kept in a record store file: the exit, the debrief, the next
// chapter, the pause menu, the background, Continue after a restart, and the ending.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    @BeforeClass
    public static void start() throws Exception {
        // A temporary home keeps games saved by earlier runs out of this one.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.start("file");
        Phone.toMenu(false);
    }

    /**
     * Shows another screen, waits until the canvas notices it is hidden, then brings the canvas
     * back and waits until it is shown.
     */
    static void goAway() throws Exception {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("away"));
        Phone.waitFor("hideNotify", () -> Phone.flag("hidden"), 10);
        // away as long as a short call
        Thread.sleep(2000);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent((javax.microedition.lcdui.Displayable) Phone.canvas());
        Phone.waitFor("showNotify", () -> !Phone.flag("hidden"), 10);
    }

    /**
     * Leaves four frames between presses.
     */
    static void fire(int shots) {
        for (int i = 0; i < shots; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(4);
        }
    }

    @Test
    public void a_theExitLeadsToTheDebriefAndTheNextChapter() {
        MenuTest.pick(1);
        PlayTest.play();
        PlayTest.jumpTheBlock();
        fire(3);
        PlayTest.walkTo(Phone.RIGHT, 368);
        // Key 3 jumps diagonally right.
        Phone.press('3');
        PlayTest.land();
        PlayTest.walkTo(Phone.RIGHT, 470);
        fire(3);
        Phone.waitFor("two kills", () -> Phone.at("levelStats", 1) == 2, 10);
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the debrief", () -> Phone.num("screenState") == 10, 30);
        Phone.release(Phone.RIGHT);
        // Six fire presses give six shots and two kills.
        assertEquals(6, Phone.at("levelStats", 0));
        assertEquals(2, Phone.at("levelStats", 1));
        assertTrue(Phone.at("levelStats", 5) > 5000);
        // Reaching the debrief has already moved chapter and maxChapter on to 2.
        assertEquals(2, Phone.num("chapter"));
        assertEquals(2, Phone.num("maxChapter"));
        Phone.press(Phone.RIGHT_SOFT);
        PlayTest.play();
    }

    @Test
    public void b_pauseMenuResumesTogglesSoundAndAsksBeforeLeaving() {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.num("screenState"));
        // Fire on the first item resumes play.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        // The second item turns sound on and rewrites its label.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("soundEnabled"));
        assertEquals("Sound: On ", ((String[]) Phone.get("pauseMenuLabels"))[1]);
        Phone.press(Phone.DOWN);
        // The third item asks before quitting (23), and the left soft key answers back to the
        // pause menu.
        Phone.press(Phone.FIRE);
        assertEquals(23, Phone.num("screenState"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, Phone.num("screenState"));
        // Up then Fire reaches the exit question (21), as in test e.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.num("screenState"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, Phone.num("screenState"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
    }

    @Test
    public void c_theNarrationRunsWithPlayAndPausesToo() {
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the narration", () -> Phone.num("screenState") == 20, 20);
        Phone.release(Phone.RIGHT);
        // Pausing during narration sets returnToDialog, so resuming goes back to the narration
        // (20) rather than to play.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.num("screenState"));
        assertTrue(Phone.flag("returnToDialog"));
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.num("screenState"));
    }

    @Test
    public void d_theBackgroundFreesAndReloadsTheSprites() throws Exception {
        Phone.waitFor("play", () -> Phone.num("screenState") == 0, 20);
        goAway();
        // Coming back from the background opens the pause menu rather than play.
        Phone.waitFor("the pause menu after reloading", () -> Phone.num("screenState") == 5, 20);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
        // the phone pauses the MIDlet (pauseApp -> pauseGame) and starts it again (startApp -> resumeGame)
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(2000);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the pause menu after startApp", () -> Phone.num("screenState") == 5, 20);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num("screenState"));
    }

    @Test
    public void e_exitThenContinueAfterARestartPlaysTheSavedChapter() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.num("screenState"));
        Phone.answerYesAndRestart();
        // After the restart the cursor starts on item 0, since a chapter is saved.
        assertEquals(0, Phone.num("menuIndex"));
        Player music = (Player) Phone.get("musicPlayer");
        goAway();
        // Title music keeps playing through a trip to the background.
        assertEquals(Player.STARTED, music.getState());
        Phone.press(Phone.FIRE);
        PlayTest.play();
        assertEquals(2, Phone.num("chapter"));
    }

    @Test
    public void f_afterTheBossTheEndingThenAbout() {
        MenuTest.quitToMenu();
        // Code 1984 opens every chapter, so chapter 7 can be picked.
        MenuTest.enterCode('1', '9', '8', '4');
        PartsTest.chapter(7);
        Phone.hold(Phone.RIGHT);
        PlayTest.readTheDialogue();
        PlayTest.walkTo(Phone.RIGHT, 345);
        Object boss = PartsTest.find(0x230019);
        // 3500 made him jump, 3502 shoot, 3506 walk at the agent
        assertEquals(2, Phone.field(boss, "action"));
        // Fires up to 30 single shots, stopping once the boss's health is gone.
        for (int i = 0; i < 30 && Phone.field(boss, "health") > 0; i++) {
            fire(1);
        }
        Phone.waitFor("the boss gone", () -> PartsTest.find(0x230019) == null, 10);
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the debrief", () -> Phone.num("screenState") == 10, 30);
        Phone.release(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key after the last debrief leads to the ending (17), and again to About
        // (6).
        Phone.waitFor("the ending", () -> Phone.num("screenState") == 17, 10);
        // the ending draws page 0 of row 19 only: all its lines stand there
        assertTrue(((String[][]) Phone.get("storyPages"))[19][0].endsWith("The case is closed."));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("About", () -> Phone.num("screenState") == 6, 10);
    }
}
