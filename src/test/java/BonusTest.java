/*
 * Drives stage 2 to its first score target and checks the detour to the bonus stage. The test sets
 * the score by reflection, waits for the bonus intro and its card, and starts the bonus stage with
 * FIRE. It then checks that the countdown starts near 300, falls and is painted, and that stars
 * there add to bonus but leave score alone. When the countdown runs out, play moves on to stage 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class BonusTest {

    @Test
    public void noDamageTargetDetoursToTheBonusStage() throws Exception {
        GameScreen game = Host.menu();
        Host.play();
        Object stage = Host.get(game, "stage");
        // Setting the score directly jumps to the stage target without playing up to it; progress
        // is left as play began.
        Host.set(stage, "score", Integer.valueOf(200));
        Host.waitFor("the bonus stage's intro", () -> Host.state() == Host.BONUS);
        // altCat stays null until the intro has loaded its card, so the frame is read only after
        // this wait.
        Host.waitFor("its card", () -> Host.get(game, "altCat") != null);
        assertEquals(0, ((Sprite) Host.get(game, "altCat")).getFrame());
        Host.fire(Host.BONUS_GAME);
        int start = Host.num(game, "countdown");
        // The lower bound leaves room for the countdown to have dropped a little between FIRE
        // being taken and this read.
        assertTrue(start <= 300 && start > 250);
        Host.waitFor("the countdown", () -> Host.num(game, "countdown") < start);

        // The countdown has to be painted as well as counted.
        Host.waitFor("the countdown on screen", BonusTest::countdownDrawn);

        Host.waitFor("the stage's first ten ticks", () -> Host.tick() > 10);
        // Host.reach steers the cat onto stars and returns the change in bonus; a star here gives
        // 10.
        assertEquals(10, Host.reach((Vector) Host.get(stage, "stars"), null, stage, "bonus", () -> true));
        assertEquals(200, Host.num(stage, "score"));
        // Allowed 45 seconds, not Host's default 20, because the whole countdown has to run out
        // first.
        Host.waitFor("the end of the countdown", 45, () -> Host.state() != Host.BONUS_GAME);
        assertEquals(Host.STAGE_3, Host.state());
    }

    /** The countdown is black text at the top left, where the bonus stage's backdrop shows no black. */
    private static boolean countdownDrawn() {
        Image screen = Host.screen();
        int[] text = new int[60 * 12];
        // Copies the 60 by 12 pixel corner row by row, using a scan length of 60.
        screen.getRGB(text, 0, 60, 0, 0, 60, 12);
        for (int rgb : text) {
            // Masking off the alpha byte makes any pure black pixel count, whatever its
            // transparency.
            if ((rgb & 0xffffff) == 0) {
                return true;
            }
        }
        return false;
    }
}
