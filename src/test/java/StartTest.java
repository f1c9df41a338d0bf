import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void startReachesTheMenu() throws Exception {
        Phone.start("memory");
        Phone.toMenu(true);
        assertEquals(1, Phone.num("soundEnabled"));
        org.junit.Assert.assertNotNull(Phone.get("musicPlayer"));
    }
}
