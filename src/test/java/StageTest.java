/*
 * Pushes the score past each stage's target by reflection, going through the intros of stages 3 to
 * 7 to the winner screen. A second test sets damage to 90 to reach the loser screen. Both tests
 * check the shown score and that the return to the main menu resets the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
    private GameScreen game;
    private Object stage;
    private Object obstacles;

    @Before
    public void inPlay() throws Exception {
        game = Host.menu();
        Host.play();
        stage = Host.get(game, "stage");
        obstacles = Host.get(game, "obstacles");
    }

    @Test
    public void stageTargetsLeadThroughTheStagesToTheWinner() throws Exception {
        int[] targets = {200, 400, 700, 1100, 1600};
        for (int i = 0; i < targets.length; i++) {
            // Intros follow each other in steps of 2 from STAGE_3, and each is followed by its
            // play state at intro + 1; the fifth intro, 9 + 8 = 17, leads to 18, STAGE_7_GAME.
            int intro = Host.STAGE_3 + 2 * i;
            // Progress is set to 10 before each target, unlike BonusTest, where the same score of
            // 200 leads to the bonus intro instead of stage 3.
            Host.set(obstacles, "progress", Integer.valueOf(10));
            Host.set(stage, "score", Integer.valueOf(targets[i]));
            Host.waitFor("the intro of state " + intro, () -> Host.state() == intro);
            // The intro card shows the level as catSprite frame i + 1.
            int frame = i + 1;
            Host.waitFor("the level frame " + frame, () -> Host.get(game, "catSprite") != null
                    && ((Sprite) Host.get(game, "catSprite")).getFrame() == frame);
            Host.fire(intro + 1);
        }
        assertEquals(Host.STAGE_7_GAME, Host.state());
        Host.set(stage, "bonus", Integer.valueOf(50));
        Host.set(stage, "score", Integer.valueOf(2200));
        Host.waitFor("the winner screen", () -> Host.state() == Host.WIN);
        Host.waitFor("the score shown", () -> Host.num(game, "scoreValue") != 0);
        // The shown score adds bonus to score: 2200 + 50 = 2250.
        assertEquals(2250, Host.num(game, "scoreValue"));
        assertNotNull(Host.get(game, "winnerImage"));
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
        // The winner screen returns to the menu without a key press, and by then score, bonus and
        // scoreValue are all 0.
        assertEquals(0, Host.num(stage, "score"));
        assertEquals(0, Host.num(stage, "bonus"));
        assertEquals(0, Host.num(game, "scoreValue"));
    }

    @Test
    public void ninetyDamageLoses() throws Exception {
        Host.set(stage, "score", Integer.valueOf(120));
        // A progress of 90 loses, and the shown score is the plain 120, since bonus was not set.
        Host.set(obstacles, "progress", Integer.valueOf(90));
        Host.waitFor("the loser screen", () -> Host.state() == Host.LOSE);
        Host.waitFor("the score shown", () -> Host.num(game, "scoreValue") != 0);
        assertEquals(120, Host.num(game, "scoreValue"));
        assertNotNull(Host.get(game, "loserImage"));
        Host.waitFor("the main menu", () -> Host.state() == Host.MENU);
        assertEquals(0, Host.num(obstacles, "progress"));
    }
}
