import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveTest {
    @Test
    public void aRestartReadsTheSavedRecord() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.start("file");
        Phone.toMenu(true);
        MenuTest.pick(2);
        for (int digit : new int[]{'1', '9', '8', '4'}) {
            Phone.press(digit);
        }
        Phone.waitFor("the menu", () -> Phone.num("screenState") == 4, 10);
        MenuTest.pick(6);
        Phone.display().keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor("the end of the run loop", () -> Phone.num("screenState") == -1, 10);
        Thread.sleep(1000);

        Phone.start("file");
        Phone.toMenu(true);
        assertEquals(7, Phone.num("maxChapter"));
        assertEquals(0, Phone.num("menuIndex"));
        MenuTest.pick(1);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.num("chapterSelect"));
    }
}
