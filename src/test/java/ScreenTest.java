/*
 * Paints the game screen into an image and compares a pixel near the top middle of the main menu
 * with the same spot in the menu backdrop file. A match shows that the menu is actually drawn.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest {

    @Test
    public void menuReachesTheScreen() throws Exception {
        GameScreen game = Host.menu();
        Host.waitFor("the menu sheets", () -> Host.get(game, "menuCat") != null);
        Host.ticks(2);
        int[] shown = new int[1];
        int[] background = new int[1];
        Image screen = Host.screen();
        screen.getRGB(shown, 0, 1, game.getWidth() / 2, 10, 1, 1);
        Image menuBack = Image.createImage("/res/menu_back.png");
        menuBack.getRGB(background, 0, 1, menuBack.getWidth() / 2, 10, 1, 1);
        // Compared as hex strings, so a failure shows both colours in readable form.
        assertEquals(Integer.toHexString(background[0]), Integer.toHexString(shown[0]));
    }
}
