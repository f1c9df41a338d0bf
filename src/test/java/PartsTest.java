/*
 * Plays one piece of each of chapters 2 to 7 on a single headless game that the class setup starts
 * once and unlocks with the menu code. Every test enters its chapter through chapter(), drives the
 * agent with Phone key calls and checks static fields of the game canvas and fields of actors
 * found by type in the actors array. Each test except the last ends with MenuTest.quitToMenu, so
 * the next test starts from the menu. NAME_ASCENDING keeps that order, and the chapter 6 test,
 * which ends on the debrief screen, has to stay last.
 */
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The things of chapters 2-7, each met through its chapter's own triggers. The code 1984 opens
// every chapter and gives every weapon; each test starts from the main menu with weapon 3.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartsTest {
    /**
     * Actor type the soldiers carry; PlayTest.soldierAt matches the same literal.
     */
    static final int soldierType = 0x70002;

    /**
     * Runs once for the whole class, so the code entered here holds for every test; the "memory"
     * store keeps saves of other runs out, and false declines the sound question.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory");
        Phone.toMenu(false);
        MenuTest.enterCode('1', '9', '8', '4');
    }

    /**
     * Opens chapter select and steps RIGHT at most 8 times until chapterSelect equals number; if
     * it never does, FIRE still starts whatever is selected and only the later checks fail.
     */
    static void chapter(int number) {
        MenuTest.pick(1);
        for (int i = 0; i < 8 && Phone.num("chapterSelect") != number; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        // play() also stores the new playerActor in PlayTest.agent, which the tests read as the
        // agent.
        PlayTest.play();
        // Three presses of '0' step the selection to the weapon the class comment names before any
        // test moves.
        for (int i = 0; i < 3; i++) {
            Phone.press('0');
        }
    }

    /**
     * Returns the first live actor of that type, or null when none is left; the tests use that
     * null to see an actor removed.
     */
    static Object find(int type) {
        for (Object actor : (Object[]) Phone.get("actors")) {
            if (actor != null && Phone.field(actor, "type") == type) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Counts live actors of one type, skipping the null slots of the actors array.
     */
    static int count(int type) {
        int count = 0;
        for (Object actor : (Object[]) Phone.get("actors")) {
            if (actor != null && Phone.field(actor, "type") == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * getDeclaredField looks only at the actor's own class, and any failure, an index past the
     * array included, comes back as a RuntimeException.
     */
    static int var(Object actor, int index) {
        try {
            Field vars = actor.getClass().getDeclaredField("vars");
            vars.setAccessible(true);
            return ((int[]) vars.get(actor))[index];
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    public void a_chapter2PartnerFocusDoorAndSwitch() {
        chapter(2);
        Object agent = PlayTest.agent;
        Object partner = Phone.get("partnerActor");
        // Slot 5 of the partner's vars holds 770 before the focus moves; the same slot reads 2049
        // on the agent while the partner has the focus, and on the partner after it.
        assertEquals(770, var(partner, 5));
        PlayTest.walkTo(Phone.RIGHT, 92);
        Phone.waitFor("the focus on the partner", () -> Phone.get("focusActor") == partner, 5);
        assertEquals(2049, var(agent, 5));
        // RIGHT stays held through the partner's scene, so the agent walks on the moment the focus
        // returns and passes x 110.
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the focus back", () -> Phone.get("focusActor") == agent, 20);
        Phone.release(Phone.RIGHT);
        assertTrue(PlayTest.x() > 110);
        assertEquals(2049, var(partner, 5));
        // the closed door stops the agent, the soldier's shots and the partner's
        Phone.hold(Phone.RIGHT);
        // 90 frames against the closed door: the agent stays left of 295, the soldier's
        // controlFlags bit 0 is clear, and neither health has dropped from 5 and 15.
        Phone.frames(90);
        Phone.release(Phone.RIGHT);
        Object soldier = find(soldierType);
        assertTrue(PlayTest.x() < 295);
        assertEquals(0, Phone.field(soldier, "controlFlags") & 1);
        assertEquals(5, Phone.field(agent, "health"));
        assertEquals(15, Phone.field(soldier, "health"));
        // Back at x 266, UP works the switch; the check is that no actor of type 0x120005 is left
        // while one of 0x100005 is.
        PlayTest.walkTo(Phone.LEFT, 266);
        Phone.press(Phone.UP);
        assertNull(find(0x120005));
        assertNotNull(find(0x100005));
        // the partner kills the soldier while the crouching agent holds his fire
        PlayTest.walkTo(Phone.RIGHT, 320);
        // DOWN is held the whole time, so the agent crouches and fires nothing while the partner
        // does the killing.
        Phone.hold(Phone.DOWN);
        Phone.waitFor("the soldier's death", () -> find(soldierType) == null, 20);
        Phone.release(Phone.DOWN);
        // levelStats[0] counts the agent's shots and [1] the kills, so 0 and 1 show that the kill
        // was not the agent's.
        assertEquals(0, Phone.at("levelStats", 0));
        assertEquals(1, Phone.at("levelStats", 1));
        MenuTest.quitToMenu();
    }

    @Test
    public void b_chapter3PinnedCameraAndWaves() {
        chapter(3);
        Object camera = Phone.get("camera");
        PlayTest.walkTo(Phone.RIGHT, 113);
        // At x 113 the camera pins; its posX is read here to compare once the agent has walked on.
        assertTrue(Phone.flag("cameraPinned"));
        int pinned = Phone.field(camera, "posX");
        PlayTest.walkTo(Phone.RIGHT, 123);
        // At x 123 spawnMode turns to 2 and the camera does not move, even though the agent has.
        assertEquals(2, Phone.num("spawnMode"));
        assertEquals(pinned, Phone.field(camera, "posX"));
        Phone.waitFor("a soldier from the right", () -> count(soldierType) > 1, 10);
        // Single shots, at most 40, until the first kill counts in levelStats[1].
        for (int i = 0; i < 40 && Phone.at("levelStats", 1) == 0; i++) {
            FlowTest.fire(1);
        }
        assertTrue(Phone.at("levelStats", 1) > 0);
        // leaving the pinned view frees the camera; 600 stops the waves
        for (int i = 0; i < 80 && PlayTest.x() < 300; i++) {
            Phone.hold(Phone.RIGHT);
            Phone.frames(8);
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, Phone.num("spawnMode"));
        assertTrue(!Phone.flag("cameraPinned"));
        MenuTest.quitToMenu();
    }

    @Test
    public void c_chapter4BystandersLightHazardAndObjective() {
        chapter(4);
        PlayTest.walkTo(Phone.RIGHT, 113);
        // Type 3 is the bystanders; at x 113 the first of them is in action 2, and then all of
        // them leave within 10 seconds.
        assertEquals(2, Phone.field(find(3), "action"));
        Phone.waitFor("the bystanders gone", () -> find(3) == null, 10);
        PlayTest.walkTo(Phone.RIGHT, 193);
        // Type 0x100013 is the light; two frames after the agent reaches x 193 its frame is 1.
        Object light = find(0x100013);
        Phone.frames(2);
        assertEquals(1, Phone.field(light, "frame"));
        PlayTest.walkTo(Phone.RIGHT, 215);
        // '3' jumps right, as the controls text in MakeData lists; past x 215 and landed, the
        // light's frame is back to 0.
        Phone.press('3');
        PlayTest.land();
        Phone.frames(2);
        assertEquals(0, Phone.field(light, "frame"));
        // the hazard patrols between the blocks and hurts the agent it touches
        Object hazard = find(6);
        // posX is in 1/256 px, so 1024 means the hazard has come within 4 px of the agent; two
        // frames later his health has dropped from 5 to 4.
        Phone.waitFor("the hazard", () -> Math.abs(Phone.field(hazard, "posX") - Phone.field(PlayTest.agent, "posX")) < 1024, 20);
        Phone.frames(2);
        assertEquals(4, Phone.field(PlayTest.agent, "health"));
        PlayTest.walkTo(Phone.RIGHT, 343);
        // A second jump right at x 343, then on to x 410, where objectiveIcon reads 4.
        Phone.press('3');
        PlayTest.land();
        PlayTest.walkTo(Phone.RIGHT, 410);
        assertEquals(4, Phone.num("objectiveIcon"));
        MenuTest.quitToMenu();
    }

    @Test
    public void d_chapter5NoticeLetterboxPushUseTriggerAndHunter() {
        chapter(5);
        PlayTest.walkTo(Phone.RIGHT, 53);
        // The type 22 actor is there at x 53 and gone within 5 seconds without any key.
        assertNotNull(find(22));
        Phone.waitFor("the notice gone", () -> find(22) == null, 5);
        PlayTest.walkTo(Phone.RIGHT, 93);
        // Past x 93 letterbox grows above 4 within four frames, and after x 133 it returns to
        // exactly 4.
        Phone.frames(4);
        assertTrue(Phone.num("letterbox") > 4);
        PlayTest.walkTo(Phone.RIGHT, 133);
        Phone.waitFor("the letterbox closed", () -> Phone.num("letterbox") == 4, 5);
        PlayTest.walkTo(Phone.RIGHT, 173);
        // walkTo has let go of RIGHT at x 173, so the agent passing x 290 within 5 seconds comes
        // from the push alone.
        Phone.waitFor("the push", () -> PlayTest.x() > 290, 5);
        // the use-trigger wants the up key
        PlayTest.walkTo(Phone.RIGHT, 341);
        // screenState 0 before UP shows that walking onto the trigger at x 341 opened no dialogue;
        // only UP does.
        assertEquals(0, Phone.num("screenState"));
        Phone.press(Phone.UP);
        PlayTest.readTheDialogue();
        Phone.frames(40);
        // the hunter takes no hits until 3012 sets him going
        Object hunter = find(0x270004);
        PlayTest.walkTo(Phone.RIGHT, 366);
        FlowTest.fire(2);
        assertEquals(40, Phone.field(hunter, "health"));
        // At x 373 his action becomes 4, and from then on shots hurt him; at most 10 single shots
        // are fired while his health is above 0.
        PlayTest.walkTo(Phone.RIGHT, 373);
        assertEquals(4, Phone.field(hunter, "action"));
        for (int i = 0; i < 10 && Phone.field(hunter, "health") > 0; i++) {
            FlowTest.fire(1);
        }
        Phone.waitFor("the hunter's death", () -> Phone.at("levelStats", 1) == 1, 10);
        MenuTest.quitToMenu();
    }

    @Test
    public void e_chapter6HeldScenePartnerFadeAndTheGuardedExit() {
        chapter(6);
        Object agent = PlayTest.agent;
        Object partner = Phone.get("partnerActor");
        // firing and walking from the start: the hold comes first, and the partner's kill ends it
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.RIGHT);
        Phone.frames(4);
        assertEquals(3, Phone.field(agent, "state"));
        assertEquals(0, Phone.at("levelStats", 0));
        // The scene holds until the agent's state leaves 3, which follows the partner's kill; that
        // kill is counted in levelStats[1].
        Phone.waitFor("the partner's kill ends the held scene", () -> Phone.field(agent, "state") != 3, 20);
        Phone.release(Phone.RIGHT);
        assertEquals(1, Phone.at("levelStats", 1));
        // At most three presses of '0' bring selectedWeapon back to 3 before the walk.
        for (int i = 0; i < 3 && Phone.num("selectedWeapon") != 3; i++) {
            Phone.press('0');
        }
        PlayTest.walkTo(Phone.RIGHT, 162);
        Phone.waitFor("the focus on the partner", () -> Phone.get("focusActor") == partner, 5);
        Phone.hold(Phone.RIGHT);
        // With RIGHT held, the wait runs until the partner's state is 16 with action 11, then
        // until the focus returns to the agent and the dialogue opens.
        Phone.waitFor("the partner's fade", () -> Phone.field(partner, "state") == 16, 20);
        assertEquals(11, Phone.field(partner, "action"));
        Phone.waitFor("the focus back", () -> Phone.get("focusActor") == agent, 20);
        PlayTest.readTheDialogue();
        // one soldier shot on the way; the other keeps the exit from closing the chapter
        PlayTest.walkTo(Phone.RIGHT, 600);
        FlowTest.fire(1);
        PlayTest.walkTo(Phone.RIGHT, 714);
        Phone.waitFor("the exit", () -> Phone.flag("levelDone"), 5);
        Phone.frames(20);
        // levelDone is set and 20 frames have passed, yet screenState stays 0 while that soldier
        // lives; one more shot opens the debrief, state 10.
        assertEquals(0, Phone.num("screenState"));
        FlowTest.fire(1);
        Phone.waitFor("the debrief", () -> Phone.num("screenState") == 10, 20);
    }
}
