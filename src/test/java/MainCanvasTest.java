/*
 * Checks three MainCanvas behaviours with the menu up: directionIndex's sixteen steps, the folding
 * of key codes into Game's key flags, and the '#' code entry handled by releaseKey.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MainCanvasTest {
    MainCanvas canvas;

    @Before
    public void loaded() throws Exception {
        GameRun.toMenu();
        canvas = GameRun.canvas;
    }

    @Test
    public void directionsRunCounterclockwiseFromRight() {
        // Steps count sixteenths of a turn from +x toward +y: (100,0) is 0, (0,100) 4, (-100,0) 8
        // and (0,-100) 12. From (500,500) to (600,400), with dx 100 and dy -100, gives 14.
        assertEquals(0, canvas.directionIndex(0, 0, 100, 0));
        assertEquals(4, canvas.directionIndex(0, 0, 0, 100));
        assertEquals(8, canvas.directionIndex(0, 0, -100, 0));
        assertEquals(12, canvas.directionIndex(0, 0, 0, -100));
        assertEquals(2, canvas.directionIndex(0, 0, 100, 100));
        assertEquals(10, canvas.directionIndex(0, 0, -100, -100));
        assertEquals(14, canvas.directionIndex(500, 500, 600, 400));
    }

    @Test
    public void softKeyCodesOfEitherSignAreFolded() {
        canvas.keyPressed(-21);
        assertTrue(Game.leftSoftKey);
        canvas.keyReleased(-21);
        assertFalse(Game.leftSoftKey);
        // Pressing 22 sets the right soft key just as -22 would, and releasing -22 clears it, so
        // the code's sign is ignored.
        canvas.keyPressed(22);
        assertTrue(Game.rightSoftKey);
        canvas.keyReleased(-22);
        assertFalse(Game.rightSoftKey);
        canvas.keyPressed(GameRun.code(GameRun.LEFT));
        assertTrue(Game.leftKey);
        canvas.keyReleased(GameRun.code(GameRun.LEFT));
        assertFalse(Game.leftKey);
    }

    @Test
    public void aWrongCodeChangesNothingAndRecordingStopsAfterFiveKeys() {
        // Releasing 35 ('#') starts recording, and five digits stop it with codeIndex back at 0.
        // The code 0,1,6,3,5 is neither of the cheats in MenuTest, so nothing is unlocked.
        MainCanvas.releaseKey(35, 0);
        assertTrue(MainCanvas.recordingCode);
        for (int key : new int[] { '0', '1', '6', '3', '5' }) MainCanvas.releaseKey(key, 0);
        assertFalse(MainCanvas.recordingCode);
        assertEquals(0, MainCanvas.codeIndex);
        assertEquals(0, MainCanvas.menu.levelUnlocks[2][0]);
        assertFalse(MainCanvas.cheatUnlocked);
        // In play (state 4), '#' starts no recording, and without cheatUnlocked it leaves
        // triggerCode at -1.
        MainCanvas.state = 4;
        Game.triggerCode = -1;
        MainCanvas.releaseKey(35, 0);
        assertFalse("# outside the menu records nothing", MainCanvas.recordingCode);
        assertEquals("and ends nothing without the cheat", -1, Game.triggerCode);
        // state is static, so it is put back to the menu for the tests that follow.
        MainCanvas.state = 3;
    }
}
