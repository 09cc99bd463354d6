/*
 * Tests TileLayerView over a zeroed level: the layer each tile value goes to, reading near the
 * level's far edge, animated tiles, occlusion and text wrapping. Each test builds a fresh view
 * with 24 by 24 tiles from the game's tile image.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TileLayerViewTest {
    TileLayerView view;

    @Before
    public void newView() throws Exception {
        GameRun.toMenu();
        for (short[] column : Game.levelData) java.util.Arrays.fill(column, (short) 0);
        view = new TileLayerView(Game.maxViewCellX, Game.maxViewCellY, 9, 10, Game.tilesImage, 24, 24, 17, 105, 200);
    }

    @Test
    public void tilesGoToTheLayerOfTheirRange() {
        // Tile 5 goes to the far layer and 20 and -2 to the near layer, while 105 lands in
        // neither.
        view.refreshCell(0, 0, 5);
        view.refreshCell(1, 0, 20);
        view.refreshCell(2, 0, 105);
        view.refreshCell(3, 0, -2);
        assertEquals(5, TileLayerView.farLayer.cells[0][0]);
        assertEquals(0, TileLayerView.nearLayer.cells[0][0]);
        assertEquals(20, TileLayerView.nearLayer.cells[1][0]);
        assertEquals(0, TileLayerView.farLayer.cells[1][0]);
        assertEquals(0, TileLayerView.nearLayer.cells[2][0] + TileLayerView.farLayer.cells[2][0]);
        assertEquals(-2, TileLayerView.nearLayer.cells[3][0]);
    }

    @Test
    public void theViewShowsLevelDataAtItsCellUpToTheLevelsEdge() {
        // Rendering from cell (238, 53) puts level cell (246, 62) in view cell (8, 9), the last
        // the view shows. From row 54 that level cell would sit in view cell (8, 8), yet the view
        // reads 0 there.
        Game.levelData[238 + 8][53 + 9] = 5;
        view.render(GameRun.g, 238 * 24, 53 * 24, false);
        assertEquals("the last cell the view can show", 5, TileLayerView.farLayer.cells[8][9]);
        view.render(GameRun.g, 238 * 24, 54 * 24, false);
        assertEquals("past it the view is blank", 0, TileLayerView.farLayer.cells[8][8]);
    }

    @Test
    public void anAnimatedTileCyclesItsFrames() throws Exception {
        Game.levelData[7][8] = 25;
        // Adding the animation sets the cell holding tile 25 to -1 in level data. Near-layer
        // sprite frame 1 then shows 25, and after the 50 ms period has passed it shows 26.
        assertTrue(view.addAnimation(25, new int[] { 25, 26, 27 }, 50L));
        assertEquals(-1, Game.levelData[7][8]);
        view.advanceAnimations();
        assertEquals(25, TileLayerView.nearLayer.spriteFrames[1]);
        Thread.sleep(60);
        view.advanceAnimations();
        assertEquals(26, TileLayerView.nearLayer.spriteFrames[1]);
        // Nine more make ten animations, so an eleventh is refused.
        for (int i = 1; i < 10; i++) view.addAnimation(30 + i, new int[] { 1 }, 50L);
        assertFalse("ten at most", view.addAnimation(50, new int[] { 1 }, 50L));
    }

    @Test
    public void aCellIsOccludedBelowItsLine() {
        // Cell 5 gets flag 1, which selects pair row 1. With that pair set to 1 and 2, y 12 counts
        // as occluded and y 13 does not. Cell 6 keeps flag 0 and is not occluded at y 0.
        view.cellFlags[5] = 1;
        view.pairFlags[1][0] = 1;
        view.pairFlags[1][1] = 2;
        assertTrue(view.isOccluded(10, 12, 5));
        assertFalse(view.isOccluded(10, 13, 5));
        assertFalse("no line for this cell", view.isOccluded(10, 0, 6));
    }

    @Test
    public void textWrapsAtStarsAndCutsLongWords() {
        // A star breaks the line. A word too long for one line is cut after sixteen characters and
        // ends with a hyphen.
        TileLayerView.wrapText("Hello*World");
        assertArrayEquals(new String[] { "Hello", "World" }, TileLayerView.wrappedLines);
        TileLayerView.wrapText("Abcdefghijklmnopqrstuvwxyzabcdefghij");
        assertEquals("Abcdefghijklmnop-", TileLayerView.wrappedLines[0]);
    }
}
