/*
 * Walks the main menu's quit entry. UP then FIRE opens confirm screen 4, where DOWN and FIRE (No)
 * return to screen 0 with the cursor on 5. FIRE twice (Yes) shows the credits in state 1. Frames
 * are then stepped in real time until the MIDlet is gone, for at most six seconds, and the wait
 * must have lasted nearly four.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void noReturnsAndYesShowsTheCreditsAndEndsTheMidlet() throws Exception {
        GameRun.toMenu();
        GameRun.menu();
        GameRun.tapAction(GameRun.UP);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals(4, GameMenu.screenState);
        GameRun.tapAction(GameRun.DOWN);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals("No returns to the menu", 0, GameMenu.screenState);
        assertEquals(5, MainCanvas.menu.cursor);
        GameRun.tapAction(GameRun.FIRE);
        GameRun.tapAction(GameRun.FIRE);
        assertEquals("Yes shows the exit credits", 1, MainCanvas.state);
        assertSame(SabrinaMidlet.instance, MIDletBridge.getCurrentMIDlet());
        long start = System.currentTimeMillis();
        while (MIDletBridge.getCurrentMIDlet() == SabrinaMidlet.instance && System.currentTimeMillis() - start < 6000) {
            GameRun.frames(1);
            Thread.sleep(50);
        }
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(SabrinaMidlet.instance));
        assertTrue("after the credits' four seconds", System.currentTimeMillis() - start >= 3900);
    }
}
