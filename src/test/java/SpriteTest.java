/*
 * Tests Sprite on a four-frame strip whose frames are 24 pixels wide. It covers slot allocation,
 * per-slot state swapped by saveState, the bounds of setFrame and the play modes. Each test
 * returns to the menu and loads a fresh sprite.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    Sprite sprite;

    @Before
    public void fourFrames() throws Exception {
        GameRun.toMenu();
        sprite = new Sprite("/ss_SabrinaRunning.png", 4);
    }

    @Test
    public void slotsAreHandedOutUntilNoneIsFree() {
        // Before allocStates there are no slots. With two, acquireSlot hands out 0 and 1, then -1,
        // and a released slot is handed out again.
        assertEquals("none allocated", -1, sprite.acquireSlot());
        sprite.allocStates(2);
        assertEquals(0, sprite.acquireSlot());
        assertEquals(1, sprite.acquireSlot());
        assertEquals(-1, sprite.acquireSlot());
        sprite.releaseSlot(0);
        assertEquals(0, sprite.acquireSlot());
    }

    @Test
    public void eachSlotKeepsItsOwnFrameAndFinishedFlag() {
        sprite.allocStates(2);
        sprite.setPlayMode(Sprite.MODE_STOP_AT_END);
        sprite.setFrame(2);
        // The frame 2 set here comes back after saveState(0). So saveState keeps the live state in
        // the active slot and loads the slot named, and slot 1 arrives unused with frame 0.
        sprite.saveState(1);
        sprite.setPlayMode(Sprite.MODE_STOP_AT_END);
        assertEquals(0, sprite.frame);
        sprite.setFrame(3);
        sprite.nextFrame();
        assertTrue(sprite.finished);
        sprite.saveState(0);
        assertEquals(2, sprite.frame);
        assertFalse(sprite.finished);
        // Switching back to slot 1 restores frame 3 and finished exactly as they were left.
        sprite.saveState(1);
        assertEquals(3, sprite.frame);
        assertTrue(sprite.finished);
    }

    @Test
    public void eachSlotKeepsItsOwnPositionAndPlayMode() {
        sprite.allocStates(2);
        sprite.setPosition(100, 200);
        sprite.setPlayMode(Sprite.MODE_STOP_AT_END);
        sprite.saveState(1);
        sprite.setPlayMode(Sprite.PLAY_RUNNING);
        sprite.saveState(0);
        // setPosition(100, 200) stored the top-left corner, x less half the 24-pixel width and y
        // less the frame height: 88 and 200 minus the height.
        assertEquals("the top-left corner as it was", 100 - 12, sprite.posX);
        assertEquals(200 - sprite.frameHeight, sprite.posY);
        sprite.setFrame(3);
        sprite.nextFrame();
        assertTrue("slot 0 stops at its end", sprite.finished);
        // Slot 1 was saved with stop-at-end, yet it wraps. So each slot holds the play mode last
        // set while it was active, here PLAY_RUNNING.
        sprite.saveState(1);
        sprite.setFrame(3);
        sprite.nextFrame();
        assertEquals("slot 1 wraps", 0, sprite.frame);
    }

    @Test
    public void aFramePastTheLastIsNotTaken() {
        // Index 4 is one past the last frame 3, so the frame stays at 0, while 2 is taken.
        sprite.setFrame(4);
        assertEquals(0, sprite.frame);
        sprite.setFrame(2);
        assertEquals(2, sprite.frame);
    }

    @Test
    public void stopAtEndHoldsTheLastFrameOtherModesWrap() {
        sprite.setPlayMode(Sprite.MODE_STOP_AT_END);
        // Five steps in stop-at-end mode hold frame 3 and set finished, which restart clears.
        for (int i = 0; i < 5; i++) sprite.nextFrame();
        assertEquals(3, sprite.frame);
        assertTrue(sprite.finished);
        sprite.restart();
        assertFalse(sprite.finished);
        sprite.setPlayMode(Sprite.PLAY_RUNNING);
        // Four steps in running mode wrap back to frame 0 without setting finished.
        for (int i = 0; i < 4; i++) sprite.nextFrame();
        assertEquals(0, sprite.frame);
        assertFalse(sprite.finished);
        assertEquals(24, sprite.frameWidth);
    }
}
