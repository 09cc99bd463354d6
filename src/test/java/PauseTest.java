/*
 * Exercises the pause menu and the effect sound during play. BACK in play state 4 switches to menu
 * state 3 on screen 5. There DOWN steps through Resume, Settings and End Game and FIRE chooses
 * one, and BACK from Settings returns to screen 5. The second test checks that firing with sound
 * on queues track 1 without looping and costs health.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseKeyOpensThePauseMenuWhoseEntriesDoWhatTheySay() throws Exception {
        GameRun.toMenu();
        GameRun.launch(0, 0);
        assertEquals(4, MainCanvas.state);
        GameRun.tap(GameRun.BACK);
        assertEquals(3, MainCanvas.state);
        assertEquals(5, GameMenu.screenState);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals("Resume", 4, MainCanvas.state);
        GameRun.frames(5);
        assertEquals("and the pause menu stays closed", 4, MainCanvas.state);
        GameRun.tap(GameRun.BACK);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals("Settings", 1, GameMenu.screenState);
        GameRun.tap(GameRun.BACK);
        assertEquals("back to the pause menu", 5, GameMenu.screenState);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals("End Game", 0, GameMenu.screenState);
        assertEquals(3, MainCanvas.state);
    }

    @Test
    public void fireDuringPlayWithSoundFxOnQueuesTheEffectTrack() throws Exception {
        GameRun.toMenu();
        GameMenu.musicOn = true;
        GameRun.launch(0, 0);
        GameRun.frames(2);
        // No track is queued before the fire, so the 1 read afterwards can only come from the
        // spell.
        assertEquals(-1, MainCanvas.currentTrack);
        int health = Game.player.health;
        GameRun.tapAction(GameRun.FIRE);
        assertEquals(1, MainCanvas.currentTrack);
        assertFalse(MainCanvas.loopMusic);
        assertTrue("the spell costs magic", Game.player.health < health);
    }
}
