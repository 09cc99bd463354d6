import static org.junit.Assert.*;

import org.junit.Test;

public class OfficeTest {
    @Test
    public void officeStageCompletedByDeliveringThreeNotepads() throws Exception {
        GameRun.toMenu();
        GameMenu menu = MainCanvas.levelView;
        GameRun.launch(1, 0);
        for (int k = 1; k <= 3; k++) {
            assertTrue("notepad " + k, Bot.walkTo(Game.gravity, Game.jumpHeight, () -> Game.gameOver, 4000));
            GameRun.frames(1);
            assertEquals("Take the notebook", Game.subtitle);
            final int got = k;
            assertTrue("delivered " + k, Bot.walkTo(Game.fallSpeed, Game.windSpeed, () -> Game.cameraX == got || MainCanvas.state != 4, 4000));
        }
        GameRun.frames(3);
        assertEquals(52, GameMenu.screenState);
        assertEquals(2, menu.levelUnlocks[1][0]);
    }
}
