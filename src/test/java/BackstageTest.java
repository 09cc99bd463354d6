/*
 * Plays backstage area 0 after opening it by setting its unlock byte. The bot walks to three
 * switches from menu.switchPositions, then to the exit in the fourth entry. It expects a return to
 * the area list with this area marked 2 and the next one opened.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BackstageTest {
    @Test
    public void backstageStageCompletedByThreeSwitchesThenTheExit() throws Exception {
        GameRun.toMenu();
        GameMenu menu = MainCanvas.menu;
        menu.levelUnlocks[2][0] = 1;
        GameRun.launch(2, 0);
        int[][] spots = menu.switchPositions[0];
        for (int k = 0; k < 3; k++) {
            final int got = k;
            // k is copied into a final local so the lambda can read it.
            assertTrue("switch " + k, Bot.walkTo(spots[k][0], spots[k][1], () -> Game.switchesOn[got], 4000));
        }
        assertEquals(3, Game.switchCount);
        assertTrue(Bot.walkTo(spots[3][0], spots[3][1], () -> MainCanvas.state != 4, 4000));
        GameRun.frames(3);
        assertEquals("back to the area list, the next area open", 10, GameMenu.screenState);
        assertEquals(2, menu.levelUnlocks[2][0]);
        assertEquals(1, menu.levelUnlocks[2][1]);
    }
}
