/*
 * Calls CameraScroller.update directly, with a bare Mole as Game.player and bounds of 0..1000 by
 * 0..500. It checks the offsets written to Game.offsetX and offsetY while following, while
 * stepping to a target and while shaking.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CameraScrollerTest {
    CameraScroller camera = new CameraScroller();
    Mole player = new Mole();

    @Before
    public void followThePlayer() throws Exception {
        GameRun.toMenu();
        Game.player = player;
        // Both are static and may still be set by an earlier test, so they are reset before every
        // case.
        Game.spellcastStage = false;
        Game.idleTicks = 0;
        camera.setBounds(0, 0, 1000, 500);
    }

    @Test
    public void followingIsClampedToTheBounds() {
        player.posX = 500;
        player.posY = 300;
        camera.update();
        // Following centres the player on x: 500 - 88 = 412 for the 176-pixel-wide screen.
        assertEquals(412, Game.offsetX);
        assertEquals(190, Game.offsetY);
        player.posX = 20;
        player.posY = 2000;
        camera.update();
        // Both offsets are clamped to the bounds: x to 0 and y to 500.
        assertEquals(0, Game.offsetX);
        assertEquals(500, Game.offsetY);
    }

    @Test
    public void aTargetIsApproachedByStepsAndSnappedTo() {
        Game.offsetX = 0;
        Game.offsetY = 0;
        // The target is a centre point: 98 - 88 gives an x offset of 10 and 106 - 102 a y offset
        // of 4.
        camera.setTarget(88 + 10, 102 + 4, 4, 4);
        camera.update();
        // The first update moves x by one step of 4, and y lands exactly on its target of 4.
        assertEquals(4, Game.offsetX);
        assertEquals("snapped on y", 4, Game.offsetY);
        assertTrue(camera.moving);
        camera.update();
        // The second update reaches x 10 and clears moving.
        assertEquals("8 is closer than a step: snapped", 10, Game.offsetX);
        assertFalse(camera.moving);
    }

    @Test
    public void aShakeSwingsBackAndForthAndDies() {
        player.posX = 500;
        player.posY = 300;
        camera.shakeX = 2;
        camera.shaking = true;
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            camera.update();
            seen[i] = Game.offsetX - 412;
        }
        // A shake of 2 flips sign on each update and shrinks by one every second update: 2, -2, 1,
        // -1, then 0 with shaking cleared.
        assertArrayEquals(new int[] { 2, -2, 1, -1, 0 }, seen);
        assertFalse(camera.shaking);
    }
}
