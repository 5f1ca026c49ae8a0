import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void blackStartScreenGivesWayToMainMenu() throws Exception {
        GameScreen game = Host.start();
        assertEquals(Host.INIT, Host.state());
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
        // The menu loads its sheets: a missing or wrongly cut one leaves its field empty.
        Host.waitFor("the menu sheets", () -> Host.get(game, "menuBackground") != null);
        assertNotNull(Host.get(game, "menuCat"));
        assertNotNull(Host.get(game, "progressBar"));
        assertNotNull(Host.get(game, "player"));
    }
}
