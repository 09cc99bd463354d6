/*
 * Plays cellar stage 0 of group 0. The bot walks to the pickup point until runeCount reaches 1, 2
 * and then 3, and then walks to the goal until play ends. It expects the first story page, the
 * stage marked 2, and the mark still there after GameMenu is built again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CellarTest {
    @Test
    public void cellarStageCompletedByCollectingThreeRunesAndTouchingSalem() throws Exception {
        GameRun.toMenu();
        GameMenu menu = MainCanvas.menu;
        GameRun.launch(0, 0);
        for (int k = 1; k <= 3; k++) {
            final int got = k;
            // Game.pickupX and pickupY are read when walkTo is called, so each walk heads to the
            // pickup point as it is at that moment.
            assertTrue("rune " + k, Bot.walkTo(Game.pickupX, Game.pickupY, () -> Game.runeCount == got, 3000));
        }
        assertTrue(Bot.walkTo(Game.goalX, Game.goalY + 1, () -> MainCanvas.state != 4, 3000));
        GameRun.frames(3);
        assertEquals("story page", 52, GameMenu.screenState);
        assertEquals(GameMenu.storyLines[0][0], String.join(" ", TileLayerView.wrappedLines));
        assertEquals(2, menu.levelUnlocks[0][0]);
        new GameMenu(176, 204);
        assertEquals("saved", 2, menu.levelUnlocks[0][0]);
    }
}
