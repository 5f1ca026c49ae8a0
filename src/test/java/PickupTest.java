/*
 * Steers the cat onto items and obstacles in stage 2 with Host.reach and checks how much each one
 * changes score or progress. Stars add 10 to score, treats 20 and bonus items 30, and a bonus item
 * also removes the obstacles. An obstacle adds 10 to progress, shown on the life bar, and an enemy
 * takes 10 off. Each test enters play from the main menu and lets ten updates pass before it reads
 * the stage and obstacle objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

public class PickupTest {
    private GameScreen game;
    private Object stage;
    private Object obstacles;

    @Before
    public void inPlay() throws Exception {
        game = Host.menu();
        Host.play();
        Host.waitFor("the stage's first ten ticks", () -> Host.tick() > 10);
        stage = Host.get(game, "stage");
        obstacles = Host.get(game, "obstacles");
    }

    private Vector list(Object owner, String name) throws Exception {
        return (Vector) Host.get(owner, name);
    }

    @Test
    public void coinsTreatsAndBonusItemsScore() throws Exception {
        assertEquals(10, Host.reach(list(stage, "stars"), null, stage, "score", () -> true));
        assertEquals(20, Host.reach(list(stage, "treats"), null, stage, "score", () -> true));

        Vector obstacleList = list(obstacles, "obstacleList");
        Object puff = Host.get(obstacles, "puffSprite");
        Sprite[] behind = new Sprite[1];
        // Bonus items are taken until one is taken while some obstacle other than the puff lay
        // right of x 80 at the last look; only then is there an obstacle to check as cleared.
        do {
            assertEquals(30, Host.reach(list(stage, "bonuses"), null, stage, "score",
                    () -> {
                        behind[0] = Host.find(obstacleList, puff, 80);
                        return true;
                    }));
        } while (behind[0] == null);
        assertFalse("the obstacles cleared", obstacleList.contains(behind[0]));

        Sprite[] digits = (Sprite[]) Host.get(stage, "digits");
        // digits[4] shows tens and digits[3] hundreds; a score of 60, for example, shows frames 6
        // and 0.
        Host.waitFor("the read-out", () -> digits[4].getFrame() == Host.num(stage, "score") / 10 % 10
                && digits[3].getFrame() == Host.num(stage, "score") / 100 % 10);
    }

    @Test
    public void obstaclesDamageAndEnemiesHeal() throws Exception {
        Vector obstacleList = list(obstacles, "obstacleList");
        Sprite puff = (Sprite) Host.get(obstacles, "puffSprite");
        // The puff is passed as the sprite to skip, so the cat is steered onto the other obstacles
        // only.
        assertEquals(10, Host.reach(obstacleList, puff, obstacles, "progress", () -> true));
        assertTrue(obstacleList.contains(puff));
        int damage = Host.num(obstacles, "progress");
        Sprite lifeBar = (Sprite) Host.get(game, "progressBar");
        // The life bar shows progress in steps of 10: progress 10 shows frame 1.
        Host.waitFor("the life bar", () -> damage % 10 == 0 && lifeBar.getFrame() == damage / 10);

        // An enemy takes 10 off progress, so reach reports -10.
        assertEquals(-10, Host.reach(list(obstacles, "enemyList"), null, obstacles, "progress", () -> true));
    }
}
