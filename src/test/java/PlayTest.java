/*
 * Plays chapter 1 in one game that the class setup starts and carries to the first play screen.
 * The tests run in name order, and each one starts where the one before left the agent: its x,
 * weapon, ammo, lives and the checkpoint. play, walkTo, readTheDialogue, land and x are shared as
 * helpers with PartsTest and StartTest. They read positions from the agent field that play()
 * keeps, so play() has to run before any of them.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Chapter 1 played in order on one running game: the agent's moves, shots, pickups, dialogue,
// checkpoint, deaths and the last life.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set by play(), so after each new game or chapter it points at the current playerActor.
     */
    static Object agent;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory");
        Phone.toMenu(false);
        MenuTest.pick(1);
        play();
    }

    // from the intro card into play
    static void play() {
        // The intro card is screenState 9 and play is 0; FIRE moves from one to the other.
        Phone.waitFor("the intro card", () -> Phone.num("screenState") == 9, 20);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.num("screenState") == 0, 10);
        agent = Phone.get("playerActor");
    }

    // waits for a dialogue (letting go of RIGHT), reads it and closes it
    static void readTheDialogue() {
        // Dialogue is screenState 18; callers may arrive still holding RIGHT, so it is released
        // only once the dialogue is up, then 20 frames pass before the FIRE that closes it.
        Phone.waitFor("the dialogue", () -> Phone.num("screenState") == 18, 10);
        Phone.release(Phone.RIGHT);
        Phone.frames(20);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play again", () -> Phone.num("screenState") == 0, 10);
    }

    static int x() {
        // posX carries 8 fraction bits; e.g. posX 45056 gives x 176.
        return Phone.field(agent, "posX") >> 8;
    }

    // holds a key until the agent passes x, or stops
    static void walkTo(int key, int target) {
        Phone.hold(key);
        // For RIGHT the wait ends at x >= target, for any other key at x <= target; an agent that
        // never gets there fails the test after 20 seconds.
        Phone.waitFor("x " + target, () -> key == Phone.RIGHT ? x() >= target : x() <= target, 20);
        Phone.release(key);
    }

    static Object soldierAt(int x) {
        Object[] actors = (Object[]) Phone.get("actors");
        for (Object actor : actors) {
            // Finds a soldier whose x is within 39 px of x, either side, so a lookup at 320 still
            // finds the soldier after it has moved a little.
            if (actor != null && Phone.field(actor, "type") == 0x70002 && Math.abs((Phone.field(actor, "posX") >> 8) - x) < 40) {
                return actor;
            }
        }
        return null;
    }

    static void land() {
        // Returns once the agent's state has left 5; press('3') has already run four frames, so
        // the jump has begun by the time land is called.
        Phone.waitFor("landing", () -> Phone.field(agent, "state") != 5, 10);
    }

    static void jumpTheBlock() {
        // The wall stops the agent at x 248, so the jump right starts there; after it he walks on
        // to x 296 and waits to be on the ground again.
        walkTo(Phone.RIGHT, 247);
        Phone.press('3');
        land();
        walkTo(Phone.RIGHT, 296);
        land();
    }

    @Test
    public void a_walkTakesTheWeaponAndReadsTheDialogue() {
        walkTo(Phone.RIGHT, 80);
        // The chapter 1 pickup record {22, 64, 128, 1, 0, 20} in MakeData gives weapon 1 with 20
        // rounds, which is what these checks read once x 80 is passed.
        assertEquals(1, Phone.at("weaponOwned", 1));
        assertEquals(20, Phone.at("weaponAmmo", 1));
        Phone.hold(Phone.RIGHT);
        readTheDialogue();
    }

    @Test
    public void b_checkpointIsReachedAndTheClockRuns() {
        walkTo(Phone.RIGHT, 190);
        // The checkpoint matches the chapter 1 record {11, 176, 128}, stored in 1/256 px as 176 <<
        // 8.
        assertEquals(176 << 8, Phone.num("checkpointX"));
        // levelStats[5] is above 0 once the chapter clock has started.
        assertTrue(Phone.at("levelStats", 5) > 0);
    }

    @Test
    public void c_aWallStopsTheAgentAndHisShot() {
        walkTo(Phone.RIGHT, 247);
        Phone.hold(Phone.RIGHT);
        Phone.frames(5);
        Phone.release(Phone.RIGHT);
        // After reaching x 247, five more frames of RIGHT leave the agent at exactly 248, so the
        // wall holds.
        assertEquals(248, x());
        Object soldier = soldierAt(320);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.at("levelStats", 0));
        // The shot counts in levelStats[0], but the soldier at x 320 keeps his 15 health, so the
        // wall stopped the shot.
        assertEquals(15, Phone.field(soldier, "health"));
    }

    @Test
    public void d_jumpShootChangeWeaponAndKill() {
        Object soldier = soldierAt(320);
        jumpTheBlock();
        Phone.press(Phone.FIRE);
        // Past the block, one shot from the starting weapon takes the soldier from 15 to 10.
        assertEquals(10, Phone.field(soldier, "health"));
        Phone.press('0');
        assertEquals(1, Phone.num("selectedWeapon"));
        Phone.press(Phone.FIRE);
        // Weapon 1 spends one of its 20 rounds per shot.
        assertEquals(19, Phone.at("weaponAmmo", 1));
        Phone.waitFor("the kill", () -> Phone.at("levelStats", 1) == 1, 10);
        Phone.hold(Phone.DOWN);
        Phone.frames(3);
        // State 2 is what three frames of DOWN give.
        assertEquals(2, Phone.field(agent, "state"));
        Phone.release(Phone.DOWN);
    }

    @Test
    public void e_noAmmoNoShot() {
        // 19 more shots use up the rest of weapon 1's 20 rounds.
        for (int i = 0; i < 19; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, Phone.at("weaponAmmo", 1));
        int shots = Phone.at("levelStats", 0);
        Phone.press(Phone.FIRE);
        // With no rounds left, FIRE adds nothing to the shot count, and '0' then moves the
        // selection to weapon 0.
        assertEquals(shots, Phone.at("levelStats", 0));
        Phone.press('0');
        assertEquals(0, Phone.num("selectedWeapon"));
    }

    @Test
    public void f_aFallKillsAndTheAgentComesBackAtTheCheckpoint() {
        // Walking right from here ends in a fall that sets playerDying.
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the fall", () -> Phone.flag("playerDying"), 20);
        Phone.release(Phone.RIGHT);
        Phone.waitFor("the intro card", () -> Phone.num("screenState") == 9, 10);
        // The agent comes back at the checkpoint x 176 with full health 5, and lives has dropped
        // to 4.
        assertEquals(4, Phone.num("lives"));
        assertEquals(176, x());
        assertEquals(5, Phone.field(agent, "health"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.num("screenState") == 0, 10);
    }

    @Test
    public void g_theLastLifeEndsInTheMenu() {
        // Each round repeats the jump and the fall until the menu, state 4, follows a death in
        // place of the intro card; there is no round limit, only the waits' own timeouts.
        while (Phone.num("screenState") != 4) {
            jumpTheBlock();
            Phone.hold(Phone.RIGHT);
            Phone.waitFor("the fall", () -> Phone.flag("playerDying"), 20);
            Phone.release(Phone.RIGHT);
            Phone.waitFor("the intro card or the menu", () -> Phone.num("screenState") == 9 || Phone.num("screenState") == 4, 10);
            if (Phone.num("screenState") == 9) {
                Phone.press(Phone.FIRE);
                Phone.waitFor("play", () -> Phone.num("screenState") == 0, 10);
            }
        }
        // The last death leaves lives at -1.
        assertEquals(-1, Phone.num("lives"));
    }
}
