/*
 * Starts the game from scratch and follows the canvas states: splash 0 for over ten frames, then
 * loading 2, then menu 3 on screen 0. Once loading is done it checks the version, the images, the
 * particles, the tile view and the first sine entry, then that the menu layer moves 10 in two
 * frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndLoadingReachTheMainMenuWithEverythingLoaded() throws Exception {
        GameRun.start();
        assertEquals(0, MainCanvas.state);
        GameRun.frames(10);
        assertEquals("the logo slides in first", 0, MainCanvas.state);
        for (int i = 0; i < 100 && MainCanvas.state == 0; i++) GameRun.frames(1);
        assertEquals("then the loading steps", 2, MainCanvas.state);
        for (int i = 0; i < 100 && MainCanvas.state == 2; i++) GameRun.frames(1);
        assertEquals(3, MainCanvas.state);
        assertEquals(0, GameMenu.screenState);
        assertTrue(MainCanvas.loader.loaded);
        assertEquals("1.0.0", Game.version);
        // Reflection checks each public Sprite field of Game, so one added later is covered too,
        // while laser and blaze may stay null.
        for (java.lang.reflect.Field f : Game.class.getFields())
            if (f.getType() == Sprite.class && !f.getName().equals("laser") && !f.getName().equals("blaze"))
                assertNotNull(f.getName(), f.get(null));
        assertNotNull(Game.numbersImage);
        assertNotNull(Game.backgroundImage);
        assertNotNull(Game.tilesImage);
        assertNotNull(Game.particles);
        assertNotNull(Game.tileView);
        assertEquals(32767, Game.sinTable[0]);
        // the menu's two sprites drift across the screen
        int x = MainCanvas.menu.layerAX;
        GameRun.frames(2);
        assertEquals(x + 10, MainCanvas.menu.layerAX);
    }
}
