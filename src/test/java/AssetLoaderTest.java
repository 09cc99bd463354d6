/*
 * Exercises AssetLoader on the running game's static state. A tile-op stream is written as a class
 * path resource and decoded into Game.levelData, ground tiles are turned into edge and decor
 * tiles, and a stage file cut short is loaded to see what remains of it. Loading a stage adds to
 * Game.triggers and Game.effectPool, so each test empties both first; otherwise the counts
 * asserted below would include earlier loads.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class AssetLoaderTest {
    /**
     * This is the loader the MIDlet built, so it writes the same Game fields the game itself
     * reads.
     */
    AssetLoader loader = MainCanvas.loader;

    @Before
    public void loaded() throws Exception {
        GameRun.toMenu();
        Game.triggers.clear();
        Game.effectPool.clear();
    }

    /** Writes bytes as a class path resource for the loader to read. */
    static String resource(String name, byte[] bytes) throws Exception {
        // Writes into the root of the test class path, so the returned "/name" is found by
        // getResourceAsStream like a packaged asset; an existing file with that name is
        // overwritten.
        Files.write(new File(new File(AssetLoaderTest.class.getResource("/").toURI()), name).toPath(), bytes);
        return "/" + name;
    }

    @Test
    public void eachTileOpWritesItsCellsAndKeepsTheStreamAligned() throws Exception {
        byte[] ops = {
            0, 5,
            1, 2, 2, 5, 3, 7, 8,
            2, 9, 9, 9, 9, 9, 9,
            3, 10, 5, 8, 1, 2, 3,
            4, 9, 9, 9, 9, 9, 9, 9, 9,
            5, 20, 30, 9 };
        loader.loadTileMap(resource("ops.ptr_optb", ops), 13);
        assertEquals(7, Game.levelData[2][2]);
        assertEquals(8, Game.levelData[3][2]);
        assertEquals(8, Game.levelData[2][3]);
        assertEquals(7, Game.levelData[5][3]);
        assertEquals(0, Game.levelData[6][2]);
        assertEquals(3, Game.levelData[10][5]);
        assertEquals(2, Game.levelData[10][6]);
        assertEquals(2, Game.levelData[10][7]);
        assertEquals(1, Game.levelData[10][8]);
        assertEquals(0, Game.levelData[9][9]);
        // The cell written by the last op is right only if every earlier op used exactly its own
        // bytes; a misread length would shift this op's operands.
        assertEquals(9, Game.levelData[20][30]);
    }

    @Test
    public void groundTilesBecomeSolidEdgesWithOpenDecorAbove() {
        // levelData is static and survives between tests, so it is cleared before a five-tile
        // floor is laid in row 10, columns 5 to 9.
        for (short[] column : Game.levelData) java.util.Arrays.fill(column, (short) 0);
        for (int c = 5; c <= 9; c++) Game.levelData[c][10] = 1;
        // Per the assertion message, only three stage tile sets are resolved and 13 is not one of
        // them, so the floor keeps tile 1; 10 is one of them.
        loader.resolveTileEdges(13);
        assertEquals("only the three stage tile sets", 1, Game.levelData[5][10]);
        loader.resolveTileEdges(10);
        for (int c = 5; c <= 9; c++) {
            assertEquals(9, Game.levelData[c][10]);
            assertTrue(Game.levelData[c][9] >= 17);
        }
        // The row above the run gets 17 at its left end, 18 in the middle and 19 at its right end.
        assertEquals(17, Game.levelData[5][9]);
        assertEquals(18, Game.levelData[7][9]);
        assertEquals(19, Game.levelData[9][9]);
    }

    @Test
    public void aTruncatedStageFileFailsAndKeepsTheRegionsBeforeTheCut() throws Exception {
        byte[] whole;
        try (InputStream in = AssetLoader.class.getResourceAsStream("/e3l1.ptr_optbx")) {
            whole = in.readAllBytes();
        }
        // The whole file is loaded first to set the reference values: seven triggers and an object
        // with id 828758.
        assertTrue(loader.loadLevel("/e3l1.ptr_optbx"));
        assertEquals(7, Game.triggers.size);
        assertNotNull(Game.effectPool.findById(828758));
        // Both collections are emptied again, so the counts after the cut load come only from the
        // cut file.
        Game.triggers.clear();
        Game.effectPool.clear();
        // Keeps 1 + 14 * 2 + 5 = 34 bytes. The load must report failure, the two triggers read
        // before the cut must stay, and the object with id 828758 must be absent.
        byte[] cut = java.util.Arrays.copyOf(whole, 1 + 14 * 2 + 5);
        assertFalse(loader.loadLevel(resource("cut.ptr_optbx", cut)));
        assertEquals(2, Game.triggers.size);
        assertNull(Game.effectPool.findById(828758));
    }
}
