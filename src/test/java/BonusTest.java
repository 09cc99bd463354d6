/*
 * Plays bonus stage 0 twice. The first run bounces once and leaves, and must store a best score of
 * 1 that is still there after a GameMenu is built again. The second run leaves at once, must
 * report the score as not good enough and must leave the record at 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BonusTest {
    /**
     * Holds the arrow key toward one side until play ends or 600 frames pass, then releases it and
     * runs three frames so the result screen is up.
     */
    static void leave(int side) {
        GameRun.hold(GameRun.code(side));
        for (int i = 0; i < 600 && MainCanvas.state == 4; i++) GameRun.frames(1);
        GameRun.release(GameRun.code(side));
        GameRun.frames(3);
    }

    @Test
    public void bouncesAreCountedAndANewRecordIsSavedAndALowerScoreIsNot() throws Exception {
        GameRun.toMenu();
        GameMenu menu = MainCanvas.menu;
        menu.levelUnlocks[3][0] = 1;
        GameRun.launch(3, 0);
        assertEquals(4, MainCanvas.state);
        assertEquals(0, Game.startX);
        GameRun.tapAction(GameRun.UP);
        // In this stage the asserts read Game.startX as the bounce count and Game.bestStreak as
        // the ended streak.
        for (int i = 0; i < 20 && Game.startX == 0; i++) GameRun.frames(1);
        assertEquals("a bounce on a chair", 1, Game.startX);
        for (int i = 0; i < 100 && Game.bestStreak == 0; i++) GameRun.frames(1);
        assertEquals("the same chair again ends the streak", 1, Game.bestStreak);
        leave(GameRun.LEFT);
        assertEquals(49, GameMenu.screenState);
        assertTrue(String.join(" ", TileLayerView.wrappedLines).startsWith("Well done!"));
        assertEquals(1, menu.bestScores[0]);
        // A GameMenu is built again to read the record store before the score is checked once
        // more.
        new GameMenu(176, 204);
        assertEquals("saved", 1, menu.bestScores[0]);
        GameRun.tap(GameRun.SELECT);
        assertEquals(11, GameMenu.screenState);
        GameRun.launch(3, 0);
        leave(GameRun.RIGHT);
        assertEquals(49, GameMenu.screenState);
        assertTrue(String.join(" ", TileLayerView.wrappedLines).contains("not good enough"));
        assertEquals(1, menu.bestScores[0]);
    }
}
