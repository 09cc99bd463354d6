/*
 * Drives the main menu through GameRun key taps. It covers cursor wrapping over entries 1 to 5,
 * scrolling and leaving Help and About, toggling the three options and reading them back from the
 * record store, starting and stopping the menu theme, and the two '#' cheat codes. Each test
 * starts at the main menu with the cursor on 1 and no key held.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    GameMenu menu;

    @Before
    public void atTheMainMenu() throws Exception {
        GameRun.toMenu();
        GameRun.menu();
        menu = MainCanvas.menu;
    }

    @Test
    public void cursorWrapsAndHelpAndAboutScrollAndReturn() {
        // UP from entry 1 wraps to 5, and DOWN from 5 wraps back to 1.
        GameRun.tapAction(GameRun.UP);
        assertEquals(5, menu.cursor);
        GameRun.tapAction(GameRun.DOWN);
        assertEquals(1, menu.cursor);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.DOWN);
        // Two more DOWNs reach entry 3, which FIRE opens as Help, screen 2.
        GameRun.tapAction(GameRun.FIRE);
        assertEquals("Help", 2, GameMenu.screenState);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.DOWN);
        // Each DOWN scrolls firstVisible by one and UP scrolls it back. BACK returns to screen 0
        // with the cursor still on the entry that was opened.
        assertEquals(2, menu.firstVisible);
        GameRun.tapAction(GameRun.UP);
        assertEquals(1, menu.firstVisible);
        GameRun.tap(GameRun.BACK);
        assertEquals(0, GameMenu.screenState);
        assertEquals(3, menu.cursor);
        GameRun.tapAction(GameRun.DOWN);
        // SELECT, the soft key -21, opens an entry just as FIRE does.
        GameRun.tap(GameRun.SELECT);
        assertEquals("About", 3, GameMenu.screenState);
        assertTrue(String.join(" ", TileLayerView.wrappedLines).contains("V1.0.0"));
        GameRun.tapAction(GameRun.DOWN);
        assertEquals(1, menu.firstVisible);
        GameRun.tap(GameRun.BACK);
        assertEquals(0, GameMenu.screenState);
        assertEquals(4, menu.cursor);
    }

    @Test
    public void optionsChangeAndAreReadBackFromTheRecordStore() {
        // The three option values are kept so they can be compared after toggling and put back
        // before the reload.
        boolean sfx = GameMenu.musicOn, music = GameMenu.soundOn;
        int level = Game.difficulty;
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals(1, GameMenu.screenState);
        GameRun.tapAction(GameRun.FIRE);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals(!sfx, GameMenu.musicOn);
        assertEquals(!music, GameMenu.soundOn);
        // Difficulty cycles through 0, 1 and 2, so one toggle gives (level + 1) % 3.
        assertEquals((level + 1) % 3, Game.difficulty);
        GameRun.tap(GameRun.BACK);
        assertEquals(0, GameMenu.screenState);
        assertEquals(2, menu.cursor);
        // The fields get their old values back before a GameMenu is built, so the toggled values
        // seen afterwards can only come from the record store.
        GameMenu.musicOn = sfx;
        GameMenu.soundOn = music;
        Game.difficulty = level;
        new GameMenu(176, 204);
        assertEquals(!sfx, GameMenu.musicOn);
        assertEquals(!music, GameMenu.soundOn);
        assertEquals((level + 1) % 3, Game.difficulty);
    }

    @Test
    public void musicOnQueuesTheThemeAndOffStopsIt() {
        GameMenu.soundOn = true;
        GameRun.frames(3);
        // With soundOn set, a few frames start track 0.
        assertTrue(GameMenu.musicPlaying);
        assertEquals(0, MainCanvas.currentTrack);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        GameRun.frames(2);
        // Toggling the option under the cursor after one DOWN stops the music and leaves track -1;
        // toggling it again queues track 0 to loop.
        assertFalse(GameMenu.musicPlaying);
        assertEquals(-1, MainCanvas.currentTrack);
        GameRun.tapAction(GameRun.FIRE);
        GameRun.frames(2);
        assertEquals(0, MainCanvas.currentTrack);
        assertTrue(MainCanvas.loopMusic);
    }

    @Test
    public void cheatCodesUnlockEveryStageOrLetPoundEndAStage() {
        // Before any cheat, the last entry of every unlock row is 0.
        for (byte[] row : menu.levelUnlocks) assertEquals(0, row[row.length - 1]);
        GameRun.tap(35);
        // '#' followed by 0,1,6,3,4 sets every unlock byte to 1 and starts menu.cheatTimer, but it
        // does not set cheatUnlocked.
        for (int key : new int[] { '0', '1', '6', '3', '4' }) GameRun.tap(key);
        for (byte[] row : menu.levelUnlocks) for (byte b : row) assertEquals(1, b);
        assertTrue(menu.cheatTimer > 0);
        assertFalse(MainCanvas.cheatUnlocked);
        GameRun.menu();
        GameRun.tap(35);
        // '#' followed by 0,1,6,2,5 sets cheatUnlocked; after that, '#' in play ends the stage and
        // marks it 2.
        for (int key : new int[] { '0', '1', '6', '2', '5' }) GameRun.tap(key);
        assertTrue(MainCanvas.cheatUnlocked);
        GameRun.launch(0, 0);
        assertEquals(4, MainCanvas.state);
        GameRun.tap(35);
        GameRun.frames(3);
        assertEquals("the stage is completed", 2, menu.levelUnlocks[0][0]);
    }
}
