/*
 * Covers the stage 2 intro card and the first stage in play. The tests check the background layers
 * loaded from their files, steering with UP and DOWN, and the speeds RIGHT sets while held. They
 * also check the top and bottom limits, pausing and resuming with LEFT, and GAME_B resetting the
 * game and its read-out. Each test begins at the main menu and reaches play through Host.play or a
 * tap of FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    private GameScreen game;
    private Object stage;
    private Object obstacles;

    @Before
    public void atMainMenu() throws Exception {
        game = Host.menu();
        stage = Host.get(game, "stage");
        obstacles = Host.get(game, "obstacles");
    }

    /**
     * Reads the bottom-left pixel, at x 0 and y equal to the height minus one, as a cheap check
     * that a layer and its file agree.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, image.getHeight() - 1, 1, 1);
        return rgb[0];
    }

    @Test
    public void startShowsStage2IntroCardAndFireStartsPlay() throws Exception {
        Host.tap(Host.FIRE);
        Host.waitFor("stage 2's intro", () -> Host.state() == Host.STAGE_2);
        Host.waitFor("the intro sheets", () -> Host.get(game, "startButton") != null);
        Sprite startButton = (Sprite) Host.get(game, "startButton");
        // The start button has to reach frame 10 and still show it three updates later.
        Host.waitFor("the start button at frame 10", () -> startButton.getFrame() == 10);
        Host.ticks(3);
        assertEquals(10, startButton.getFrame());
        assertEquals(0, ((Sprite) Host.get(game, "catSprite")).getFrame());
        assertNotNull(Host.get(game, "pressStartImage"));
        // GAME_B on the intro card goes back to the main menu.
        Host.tap(Host.GAME_B);
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);

        Host.play();
        String[] files = {"b1", "bb1", "bbb1"};
        String[] layers = {"bgLayerOne", "bgLayerTwo", "bgLayerThree"};
        // Each layer must have its file's height and the same bottom-left pixel.
        for (int i = 0; i < 3; i++) {
            Image layer = (Image) Host.get(game, layers[i]);
            Image file = Image.createImage("/res/background/" + files[i] + ".png");
            assertEquals(file.getHeight(), layer.getHeight());
            assertEquals(pixel(file), pixel(layer));
        }
    }

    @Test
    public void keysSteerTheCatAndSetTheSpeeds() throws Exception {
        Host.play();
        Sprite player = (Sprite) Host.get(game, "player");
        int y = Host.num(game, "playerY");
        Host.tap(Host.UP);
        Host.waitFor("the cat up", () -> Host.num(game, "playerY") != y);
        // One tap moves the cat 15 px, and only once.
        assertEquals(y - 15, Host.num(game, "playerY"));
        Host.tap(Host.DOWN);
        Host.waitFor("the cat down", () -> Host.num(game, "playerY") == y);

        Host.press(Host.RIGHT);
        Host.waitFor("the cat forward", () -> Host.num(game, "playerX") > game.getWidth() / 4);
        // While RIGHT is held, the speeds are -20, -30, -60 and -70; once it is released they go
        // back to -10, -20, -20 and -30.
        assertEquals(-20, Host.num(game, "scrollSpeed"));
        assertEquals(-30, Host.num(obstacles, "speed"));
        assertEquals(-60, Host.num(stage, "scrollSpeed"));
        assertEquals(-70, Host.num(stage, "itemSpeed"));
        Host.ticks(3);
        // The cat stops at a quarter of the screen width, with 5 px allowed for its last step.
        assertTrue(Host.num(game, "playerX") <= game.getWidth() / 4 + 5);
        Host.release(Host.RIGHT);
        // After release the cat drifts back to x 0.
        Host.waitFor("the cat back", () -> Host.num(game, "playerX") == 0);
        assertEquals(-10, Host.num(game, "scrollSpeed"));
        assertEquals(-20, Host.num(obstacles, "speed"));
        assertEquals(-20, Host.num(stage, "scrollSpeed"));
        assertEquals(-30, Host.num(stage, "itemSpeed"));
        assertEquals(0, player.getX());

        Host.press(Host.UP);
        // With UP held the cat stops near y 8; after release it has gone less than one 15 px step
        // past that.
        Host.waitFor("the top limit", () -> Host.num(game, "playerY") <= 8);
        Host.ticks(3);
        Host.release(Host.UP);
        assertTrue(Host.num(game, "playerY") > 8 - 15);
    }

    @Test
    public void downHeldAtTheForegroundStripLeavesTheCat() throws Exception {
        Host.play();
        Sprite player = (Sprite) Host.get(game, "player");
        // The foreground strip starts above the bottom by the cat's height plus a quarter of the
        // front layer's height; for example, 320 - 40 - 80 / 4 = 260.
        int strip = game.getHeight() - player.getHeight() - ((Image) Host.get(game, "bgLayerThree")).getHeight() / 4;
        Host.press(Host.DOWN);
        Host.waitFor("the foreground strip", () -> Host.num(game, "playerY") >= strip);
        int y = Host.num(game, "playerY");
        Host.ticks(3);
        Host.release(Host.DOWN);
        // DOWN held at the strip leaves the cat where it is, and it stopped less than one 15 px
        // step into the strip.
        assertEquals(y, Host.num(game, "playerY"));
        assertTrue(y < strip + 15);
    }

    @Test
    public void leftPausesAndGoesOn() throws Exception {
        Host.play();
        Host.tap(Host.LEFT);
        // The first LEFT sets pauseRequested and turns off both rendering and updates.
        Host.waitFor("the pause", () -> Host.get(game, "pauseRequested") == Boolean.TRUE);
        assertFalse(game.renderEnabled);
        assertFalse(game.updateEnabled);
        Sprite label = (Sprite) Host.get(game, "menuCat");
        assertEquals(20, label.getFrame());
        int tick = Host.tick();
        int offset = ((int[]) Host.get(game, "scrollOffsets"))[0];
        // Over half a second of pause, neither tick nor the first layer's scroll offset moves.
        Thread.sleep(500);
        assertEquals(tick, Host.tick());
        assertEquals(offset, ((int[]) Host.get(game, "scrollOffsets"))[0]);
        // A second LEFT resumes play, and two updates later both flags are on and the layers
        // scroll again.
        Host.tap(Host.LEFT);
        Host.ticks(2);
        assertTrue(game.renderEnabled && game.updateEnabled);
        Host.waitFor("the layers scrolling", () -> ((int[]) Host.get(game, "scrollOffsets"))[0] != offset);
    }

    @Test
    public void gameBInPlayClearsTheGameAndStartsAgainAtStage2() throws Exception {
        Host.play();
        Host.set(obstacles, "progress", Integer.valueOf(20));
        Host.set(stage, "score", Integer.valueOf(150));
        // Waits for the hundreds digit to show 1, so that its reset to 0 after GAME_B can be seen.
        Host.waitFor("the read-out", () -> ((Sprite[]) Host.get(stage, "digits"))[3].getFrame() == 1);
        Host.tap(Host.GAME_B);
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
        assertEquals(0, Host.num(stage, "score"));
        assertEquals(0, Host.num(stage, "bonus"));
        assertEquals(0, Host.num(obstacles, "progress"));
        // The reset also releases the background layers.
        assertNull(Host.get(game, "bgLayerOne"));
        assertEquals(0, ((Sprite[]) Host.get(stage, "digits"))[3].getFrame());
        Host.tap(Host.FIRE);
        Host.waitFor("stage 2's intro", () -> Host.state() == Host.STAGE_2);
    }
}
