/*
 * Starts a story stage from the main menu. FIRE passes screens 7 and 8 to story page 52, BACK
 * turns to page 53, and holding SELECT for a frame shows screen 54. Play then begins in state 4 on
 * screen 55. After five frames the view offset trails the player by 88 and 110, and the stage
 * timer reads 240.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryStartTest {
    @Test
    public void aStoryStageStartsAfterItsPagesWithThePlayerFollowed() throws Exception {
        GameRun.toMenu();
        GameRun.menu();
        GameRun.tapAction(GameRun.FIRE);
        assertEquals(7, GameMenu.screenState);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals(8, GameMenu.screenState);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals(52, GameMenu.screenState);
        GameRun.tap(GameRun.BACK);
        assertEquals("More turns the page", 53, GameMenu.screenState);
        GameRun.hold(GameRun.SELECT);
        GameRun.frames(1);
        assertEquals("Skip shows PLEASE WAIT", 54, GameMenu.screenState);
        GameRun.release(GameRun.SELECT);
        GameRun.frames(4);
        assertEquals(4, MainCanvas.state);
        assertEquals(55, GameMenu.screenState);
        Mole player = Game.player;
        assertEquals(828758, player.getIndex());
        // Mode 0 is read before any frame runs, as the player starts.
        assertEquals(0, player.mode);
        GameRun.frames(5);
        assertEquals(player.getPosX() - 88, Game.offsetX);
        assertEquals(player.getPosY() - 110, Game.offsetY);
        assertEquals("the stage timer", 240, Game.startX);
    }
}
