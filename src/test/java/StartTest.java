import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void blackStartScreenGivesWayToMainMenu() throws Exception {
        Host.start();
        assertEquals(Host.INIT, Host.state());
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
    }
}
