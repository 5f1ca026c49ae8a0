/*
 * Checks the main menu and its screens. It covers the highlight moving and wrapping, the options
 * rows that start and stop the music, the credits scroll with its own Back and Quit rows, and the
 * partner-page request from the More Games row. Before each test, Host.menu brings the game back
 * to the main menu. The game keeps running in this JVM from one test to the next, so each test
 * ends on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
    /**
     * Static, so the one listener added at the first launch serves every test;
     * moreGamesAsksTheDeviceForThePartnerPage clears it before it relies on it.
     */
    private static final List messages = new Vector();
    private GameScreen game;

    @Before
    public void atMainMenu() throws Exception {
        // Adds the listener only before the game's first launch, so later tests don't register a
        // second one that would record each message twice.
        if (StuntCat.cnv == null) {
            Message.addListener((level, title, text, error) -> messages.add(text));
        }
        game = Host.menu();
    }

    private int menuIndex() throws Exception {
        return Host.num(game, "menuIndex");
    }

    /** Moves the highlight down to the row, one tap a row. */
    private void select(int row) throws Exception {
        while (menuIndex() != row) {
            // The five rows wrap, so from row 4 the next row is 0; select only ever moves down.
            int next = (menuIndex() + 1) % 5;
            Host.tap(Host.DOWN);
            Host.waitFor("row " + next, () -> menuIndex() == next);
        }
    }

    @Test
    public void upAndDownMoveTheHighlightOnceAPressAndWrap() throws Exception {
        select(0);
        Host.tap(Host.UP);
        Host.waitFor("the wrap to row 4", () -> menuIndex() == 4);
        Host.tap(Host.DOWN);
        Host.waitFor("the wrap to row 0", () -> menuIndex() == 0);
        // DOWN held for five ticks must move the highlight just one row, from 0 to 1, because a
        // held key counts once per press and not on each poll.
        Host.press(Host.DOWN);
        Host.ticks(5);
        Host.release(Host.DOWN);
        // Two more ticks let any poll that was under way at release finish before the index is
        // read.
        Host.ticks(2);
        assertEquals(1, menuIndex());
    }

    @Test
    public void optionsStartAndStopTheMusicAndGoBack() throws Exception {
        select(1);
        Host.tap(Host.FIRE);
        Host.waitFor("the options", () -> Host.state() == Host.OPTIONS);
        // Options open with the cursor on row 0, and FIRE there starts the music and puts the
        // cursor on Back, row 2.
        assertEquals(0, menuIndex());
        Host.tap(Host.FIRE);
        Host.waitFor("the cursor on Back", () -> menuIndex() == 2);
        Player player = game.musicPlayer;
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
        Host.tap(Host.UP);
        Host.waitFor("music off", () -> menuIndex() == 1);
        Host.tap(Host.FIRE);
        Host.waitFor("the cursor on Back", () -> menuIndex() == 2);
        assertNull(game.musicPlayer);
        // Checks only that the player is no longer STARTED, since a stopped player and a closed
        // one both pass.
        assertTrue(player.getState() != Player.STARTED);
        Host.tap(Host.FIRE);
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
    }

    @Test
    public void musicOffWithoutMusicOnlyMovesTheCursor() throws Exception {
        // Music-off on row 1 is pressed with no player running; the cursor moves to Back and
        // nothing else changes.
        select(1);
        Host.tap(Host.FIRE);
        Host.waitFor("the options", () -> Host.state() == Host.OPTIONS);
        Host.tap(Host.DOWN);
        Host.waitFor("music off", () -> menuIndex() == 1);
        Host.tap(Host.FIRE);
        Host.waitFor("the cursor on Back", () -> menuIndex() == 2);
        assertNull(game.musicPlayer);
        assertEquals(Host.OPTIONS, Host.state());
        Host.tap(Host.FIRE);
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
    }

    @Test
    public void creditsScrollAndWrapThenBack() throws Exception {
        select(3);
        Host.tap(Host.FIRE);
        Host.waitFor("the credits", () -> Host.state() == Host.CREDITS);
        int y0 = Host.num(game, "creditsY");
        int t0 = Host.tick();
        Host.ticks(5);
        int y1 = Host.num(game, "creditsY");
        int t1 = Host.tick();
        // creditsY moves in steps of 4 per update, so the drop over any span is a multiple of 4.
        assertEquals(0, (y0 - y1) % 4);
        // After 5 ticks the drop is at least 4 × 4 = 16 and at most 4 for each update counted,
        // plus one for an update under way at the first read.
        assertTrue(y0 - y1 >= 16 && y0 - y1 <= 4 * (t1 - t0 + 1));
        // Once the text has scrolled off the top, creditsY jumps back to a positive value.
        Host.waitFor("the wrap to the bottom", () -> Host.num(game, "creditsY") > 0);
        int y = Host.num(game, "creditsY");
        // The restart point lies within the screen height and a whole number of 4 px steps below
        // it, for example a height of 320 with y = 316.
        assertTrue(y <= game.getHeight() && (game.getHeight() - y) % 4 == 0);
        // The credits have their own two rows: DOWN moves from Back (0) to Quit (1), and a second
        // DOWN wraps back to Back.
        Host.tap(Host.DOWN);
        Host.waitFor("Quit", () -> menuIndex() == 1);
        Host.tap(Host.DOWN);
        Host.waitFor("Back", () -> menuIndex() == 0);
        Host.tap(Host.FIRE);
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
    }

    @Test
    public void moreGamesAsksTheDeviceForThePartnerPage() throws Exception {
        select(2);
        // Cleared just before FIRE, so messages.get(0) is this row's request.
        messages.clear();
        Host.tap(Host.FIRE);
        Host.waitFor("the URL request", () -> !messages.isEmpty());
        assertTrue(String.valueOf(messages.get(0)).endsWith("http://wapdam.com/?partner=PARTNER_ID"));
        // After the request the game stays on the main menu.
        Host.ticks(2);
        assertEquals(Host.MENU, Host.state());
    }
}
