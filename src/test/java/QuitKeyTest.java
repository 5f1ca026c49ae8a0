/*
 * From the main menu, UP wraps to Exit and a second UP moves to Credits, which FIRE opens. GAME_A
 * on the credits clears the game screen and destroys the MIDlet, just as Exit does.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitKeyTest {

    @Test
    public void gameAOnTheCreditsEndsTheMidlet() throws Exception {
        GameScreen game = Host.menu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // UP from Start, row 0, wraps to row 4.
        Host.tap(Host.UP);
        Host.waitFor("Exit", () -> Host.num(game, "menuIndex") == 4);
        Host.tap(Host.UP);
        Host.waitFor("Credits", () -> Host.num(game, "menuIndex") == 3);
        Host.tap(Host.FIRE);
        Host.waitFor("the credits", () -> Host.state() == Host.CREDITS);
        Host.tap(Host.GAME_A);
        Host.waitFor("the screen cleared", () -> StuntCat.cnv == null);
        Host.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
