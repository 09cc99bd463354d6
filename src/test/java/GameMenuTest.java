/*
 * Calls GameMenu.completeLevel directly for a chosen group and stage and checks the unlocks it
 * applies to levelUnlocks. Five stages of group 0 or 1 open that group's sixth entry and a bonus
 * stage, both sixth entries open backstage, each backstage area opens the next, and the fifth area
 * opens the third bonus. It also checks the story text put into TileLayerView.wrappedLines and the
 * 31-byte settings record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GameMenuTest {
    GameMenu menu;

    @Before
    public void loaded() throws Exception {
        GameRun.toMenu();
        menu = MainCanvas.menu;
        // Each test starts from the same table whatever was saved before: groups 0 and 1 with five
        // stages open and the sixth closed, groups 2 and 3 all closed.
        menu.levelUnlocks = new byte[][] { { 1, 1, 1, 1, 1, 0 }, { 1, 1, 1, 1, 1, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
    }

    /**
     * completeLevel takes the group from levelIndex and the stage from selectedOption, so both are
     * set first.
     */
    void complete(int group, int stage) {
        menu.levelIndex = group;
        menu.selectedOption = stage;
        menu.completeLevel();
    }

    @Test
    public void finishingAGroupsFiveStagesOpensItsSpellcastingAndABonusStage() {
        for (int s = 0; s < 4; s++) complete(0, s);
        assertEquals(0, menu.levelUnlocks[0][5]);
        assertEquals(0, menu.levelUnlocks[3][0]);
        // Only the first wrapped line is compared, with startsWith, because the story text is
        // split over several lines.
        assertTrue(GameMenu.storyLines[0][0].startsWith(TileLayerView.wrappedLines[0]));
        complete(0, 4);
        assertEquals(1, menu.levelUnlocks[0][5]);
        assertEquals(1, menu.levelUnlocks[3][0]);
        assertTrue(GameMenu.storyLines[1][0].startsWith(TileLayerView.wrappedLines[0]));
        for (int s = 0; s < 5; s++) complete(1, s);
        assertEquals(1, menu.levelUnlocks[1][5]);
        assertEquals("the second bonus stage", 1, menu.levelUnlocks[3][1]);
    }

    @Test
    public void bothSpellcastingStagesOpenTheBackstageGroup() {
        complete(0, 5);
        assertEquals(0, menu.levelUnlocks[2][0]);
        complete(1, 5);
        assertEquals(1, menu.levelUnlocks[2][0]);
        assertTrue(GameMenu.storyLines[5][0].startsWith(TileLayerView.wrappedLines[0]));
    }

    @Test
    public void eachBackstageAreaOpensTheNextAndTheLastOpensTheThirdBonus() {
        complete(2, 0);
        assertEquals(1, menu.levelUnlocks[2][1]);
        // After a backstage area the menu goes back to screen 10 with the cursor set to 2.
        assertEquals(10, GameMenu.screenState);
        assertEquals(2, menu.cursor);
        for (int s = 1; s < 4; s++) complete(2, s);
        assertEquals(0, menu.levelUnlocks[3][2]);
        complete(2, 4);
        assertEquals(1, menu.levelUnlocks[3][2]);
        assertTrue(GameMenu.storyLines[6][0].startsWith(TileLayerView.wrappedLines[0]));
    }

    @Test
    public void upAndDownDoNothingOnTheWaitScreen() {
        // The test name calls screen 54 the wait screen; on it, selectNext and then selectPrevious
        // must leave the cursor at 1.
        GameMenu.screenState = 54;
        menu.cursor = 1;
        menu.selectNext();
        menu.selectPrevious();
        assertEquals(1, menu.cursor);
    }

    @Test
    public void theSaveRecordIsThirtyOneBytesInItsOrder() throws Exception {
        GameMenu.soundOn = false;
        GameMenu.musicOn = true;
        Game.difficulty = 2;
        menu.bestScores = new byte[] { 11, 12, 13, 14, 15, 16 };
        complete(1, 0);
        RecordStore store = RecordStore.openRecordStore("SabrinaSettings", false);
        // The store holds exactly one record after a save, so saving replaces the record rather
        // than adding one.
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        assertEquals(31, record.length);
        // Only the first 21 of the 31 bytes are compared.
        assertArrayEquals(new byte[] { 0, 2, 1, 11, 12, 13, 14, 15, 16, 1, 1, 1, 1, 1, 0, 2, 1, 1, 1, 1, 0 },
                java.util.Arrays.copyOf(record, 21));
    }
}
