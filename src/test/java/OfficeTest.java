/*
 * Drives the office stage with a bot. Three times it walks to the pickup until a notepad is
 * carried, then to the goal until that many are delivered. Afterwards it expects menu screen 52
 * and the stage's unlock entry set to 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OfficeTest {
    @Test
    public void officeStageCompletedByDeliveringThreeNotepads() throws Exception {
        GameRun.toMenu();
        GameMenu menu = MainCanvas.menu;
        GameRun.launch(1, 0);
        for (int k = 1; k <= 3; k++) {
            assertTrue("notepad " + k, Bot.walkTo(Game.pickupX, Game.pickupY, () -> Game.notepadCarried, 4000));
            GameRun.frames(1);
            assertEquals("Take the notebook", Game.hintLine1);
            // The lambda can only read an effectively final variable, so the loop counter is
            // copied first.
            final int got = k;
            // The goal walk also ends if the canvas leaves play state 4, so a stage that ends
            // early doesn't hang until the 4000 limit.
            assertTrue("delivered " + k, Bot.walkTo(Game.goalX, Game.goalY, () -> Game.notepadsDelivered == got || MainCanvas.state != 4, 4000));
        }
        GameRun.frames(3);
        assertEquals(52, GameMenu.screenState);
        assertEquals(2, menu.levelUnlocks[1][0]);
    }
}
