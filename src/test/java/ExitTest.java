/*
 * Goes from the main menu to Options, turns the music on and goes back. It then wraps UP from
 * Start to Exit and checks what Exit does. Exit closes the music player, clears the game screen,
 * destroys the MIDlet and asks the device for the partner page. The request shows up among the
 * message texts that MicroEmulator reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class ExitTest {

    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        List messages = new Vector();
        // The listener is registered before the game starts, so no message from this run is
        // missed.
        Message.addListener((level, title, text, error) -> messages.add(text));
        GameScreen game = Host.menu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Host.tap(Host.DOWN);
        Host.waitFor("Options", () -> Host.num(game, "menuIndex") == 1);
        Host.tap(Host.FIRE);
        Host.waitFor("the options", () -> Host.state() == Host.OPTIONS);
        Host.tap(Host.FIRE);
        Host.waitFor("the music", () -> game.musicPlayer != null && game.musicPlayer.getState() == Player.STARTED);
        // The player is kept here, so its closed state can still be checked after exit.
        Player player = game.musicPlayer;
        Host.tap(Host.FIRE);
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
        // UP from Start, row 0, wraps to Exit on row 4.
        Host.tap(Host.UP);
        Host.waitFor("Exit", () -> Host.num(game, "menuIndex") == 4);
        Host.tap(Host.FIRE);
        Host.waitFor("the screen cleared", () -> StuntCat.cnv == null);
        Host.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertEquals(Player.CLOSED, player.getState());
        // The request can arrive after the MIDlet is gone, so the test waits for it rather than
        // checking at once.
        Host.waitFor("the URL request", () -> !messages.isEmpty());
        assertTrue(String.valueOf(messages.get(0)).endsWith("http://wapdam.com/?partner=PARTNER_ID"));
    }
}
