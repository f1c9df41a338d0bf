/*
 * Starts the game headless and checks its sound setup at the menu. The second test runs the game
 * from a temporary copy of the compiled classes whose 7.wav holds no samples. It checks that no
 * player exists for that sound while the next one does, and that a shot and a sound toggle still
 * work without it.
 */
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest {
    @Test
    public void startReachesTheMenu() throws Exception {
        Phone.start("memory");
        Phone.toMenu(true);
        assertEquals(1, Phone.num("soundEnabled"));
        assertNotNull(Phone.get("musicPlayer"));
    }

    @Test
    public void aShotSoundTheHandsetCannotPlayIsLeftOut() throws Exception {
        // the game's classes with a shot sound (7.wav) of no samples: the phone opens no player for it
        Path classes = Files.createTempDirectory("classes");
        Path original = Paths.get("target/classes");
        try (Stream<Path> files = Files.list(original)) {
            // Only the top level of target/classes is copied, which is where the data files and
            // 7.wav are found.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, classes.resolve(file.getFileName().toString()));
            }
        }
        // Only the first 44 bytes are kept, the standard WAV header; the RIFF size becomes 36, the
        // header without data, and the data size becomes 0, so the file holds no samples.
        byte[] wav = Arrays.copyOf(Files.readAllBytes(original.resolve("7.wav")), 44);
        wav[4] = 36;
        wav[5] = wav[6] = wav[7] = wav[40] = wav[41] = wav[42] = wav[43] = 0;
        Files.write(classes.resolve("7.wav"), wav);
        Phone.start("memory", classes.toString());
        Phone.toMenu(true);
        // Index 7 is the player slot for 7.wav; it stays null while the player for 8.wav is made.
        assertNull(Array.get(Phone.get("soundPlayers"), 7));
        assertNotNull(Array.get(Phone.get("soundPlayers"), 8));
        // a shot, then the sound switched off and on in the pause menu: its sound still plays
        MenuTest.pick(1);
        PlayTest.play();
        FlowTest.fire(1);
        assertEquals(1, Phone.at("levelStats", 0));
        // RIGHT_SOFT opens the pause menu; DOWN then two FIREs switch the sound off and on again,
        // and afterwards soundEnabled is 1 and currentTrack is 2.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("soundEnabled"));
        assertEquals(2, Phone.num("currentTrack"));
    }
}
