/*
 * Tests two fixed-size pools, a TaskQueue of trigger regions and the game's shared EffectPool.
 * Each holds at most 32 entries and takes new ones again after clear. Each test starts from the
 * menu with the effect pool emptied.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** TaskQueue and EffectPool. */
public class PoolTest {
    @Before
    public void loaded() throws Exception {
        GameRun.toMenu();
        Game.effectPool.clear();
    }

    @Test
    public void taskQueueHoldsThirtyTwoRegionsAndSkipsFinishedOnes() {
        TaskQueue queue = new TaskQueue();
        for (int i = 0; i < 32; i++) assertTrue(queue.add(new TriggerRegion()));
        assertFalse(queue.add(new TriggerRegion()));
        // A fresh player and trigger code -1 give a known start before the queue updates its
        // regions.
        Game.player = new Mole();
        Game.triggerCode = -1;
        queue.clear();
        TriggerRegion done = new TriggerRegion();
        done.setCommands(TriggerRegion.MODE_SELECTED, new int[] { 4 });
        done.finished = true;
        queue.add(done);
        // A finished region is skipped, so its command 4 reaches the trigger code only once
        // finished is cleared.
        queue.updateAll();
        assertEquals(-1, Game.triggerCode);
        done.finished = false;
        queue.updateAll();
        assertEquals(4, Game.triggerCode);
        queue.clear();
        assertTrue(queue.add(new TriggerRegion()));
        assertEquals(1, queue.size);
    }

    @Test
    public void effectPoolHoldsThirtyTwoAndRefusesUnknownTypes() {
        EffectPool pool = Game.effectPool;
        assertFalse("type 5 makes nothing", pool.spawn(5, 0, 0, 1, 0, 0));
        assertFalse("nor does an unknown type", pool.spawn(14, 0, 0, 1, 0, 0));
        assertEquals(0, pool.count);
        // Type 6 spawns with ids 0 to 31 are all accepted. A 33rd is refused and the count stays
        // 32.
        for (int i = 0; i < 32; i++) assertTrue(pool.spawn(6, 0, 0, i, 0, 0));
        assertFalse(pool.spawn(6, 0, 0, 99, 0, 0));
        assertEquals(32, pool.count);
        // findById returns the effect whose index equals the id given at spawn, and an id never
        // spawned gives null.
        assertEquals(7, pool.findById(7).getIndex());
        assertNull(pool.findById(99));
        pool.clear();
        assertEquals(0, pool.count);
        assertTrue(pool.spawn(6, 0, 0, 1, 0, 0));
    }
}
