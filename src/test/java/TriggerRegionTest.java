/*
 * Tests TriggerRegion against a player at (100, 100), with the trigger code reset, spellcasting
 * off and the effect pool empty. Every box of a region must contain the player. A selection
 * command writes its code on each touch unless a spellcasting stage is on, while tile and effect
 * commands run once and set finished.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TriggerRegionTest {
    Mole player = new Mole();

    @Before
    public void playerAt100() throws Exception {
        GameRun.toMenu();
        Game.player = player;
        player.posX = 100;
        player.posY = 100;
        Game.spellcastStage = false;
        Game.triggerCode = -1;
        Game.effectPool.clear();
    }

    @Test
    public void regionsAreAndedAndSelectionRepeatsUnlessPaused() {
        TriggerRegion region = new TriggerRegion();
        // The boxes overlap only from 150 to 200, so the player at x 100 is in the first box alone
        // and at 160 in both.
        region.addRegion(0, 0, 200, 200);
        region.addRegion(150, 0, 300, 200);
        region.setCommands(TriggerRegion.MODE_SELECTED, new int[] { 7 });
        region.checkTouch();
        assertEquals("inside one box only", -1, Game.triggerCode);
        player.posX = 160;
        region.checkTouch();
        assertEquals(7, Game.triggerCode);
        Game.triggerCode = -1;
        region.checkTouch();
        assertEquals("again on the next hit", 7, Game.triggerCode);
        assertFalse(region.finished);
        Game.triggerCode = -1;
        Game.spellcastStage = true;
        region.checkTouch();
        assertEquals(-1, Game.triggerCode);
    }

    @Test
    public void tileAndEffectCommandsFireOnce() {
        TriggerRegion tiles = new TriggerRegion();
        tiles.addRegion(0, 0, 200, 200);
        // The three arrays are parallel, one entry per tile: cells (3, 5) and (4, 6) get 9 and 10.
        tiles.loadTiles(new int[] { 3, 4 }, new int[] { 5, 6 }, new int[] { 9, 10 });
        Game.levelData[3][5] = 0;
        tiles.checkTouch();
        assertEquals(9, Game.levelData[3][5]);
        assertEquals(10, Game.levelData[4][6]);
        assertTrue(tiles.finished);
        assertTrue("the view redraws", Game.refreshTiles);
        // Once finished, a touch changes nothing, so the cleared cell stays 0.
        Game.levelData[3][5] = 0;
        tiles.checkTouch();
        assertEquals(0, Game.levelData[3][5]);

        TriggerRegion effects = new TriggerRegion();
        effects.addRegion(0, 0, 200, 200);
        // The six arrays are parallel, one entry per effect: types 6 and 8, x 50 and 60, ids 11
        // and 12. The second touch adds nothing.
        effects.loadEffects(new int[] { 6, 8 }, new int[] { 50, 60 }, new int[] { 70, 80 }, new int[] { 11, 12 }, new int[] { 0, 0 }, new int[] { 0, 100 });
        effects.checkTouch();
        effects.checkTouch();
        assertEquals("two effects, once", 2, Game.effectPool.count);
        assertEquals(11, Game.effectPool.findById(11).getIndex());
        assertEquals(60, Game.effectPool.findById(12).getPosX());
    }
}
