/*
 * Checks that a save survives a restart of the game on the "file" record store.
 */
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveTest {
    @Test
    public void aRestartReadsTheSavedRecord() throws Exception {
        // user.home points at a new temporary directory, so the file store starts empty and saves
        // from other runs cannot reach this test.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.start("file");
        Phone.toMenu(true);
        MenuTest.enterCode('1', '9', '8', '4');
        // After the code, menu entry 6 leads to the quit question; answerYesAndRestart answers it
        // and opens the game again on the saved record.
        MenuTest.pick(6);
        Phone.answerYesAndRestart();
        assertEquals(7, Phone.num("maxChapter"));
        assertEquals(0, Phone.num("menuIndex"));
        MenuTest.pick(1);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // maxChapter 7 and reaching chapter 7 in chapter select with two LEFT presses both come
        // from the record read at the restart.
        assertEquals(7, Phone.num("chapterSelect"));
    }
}
