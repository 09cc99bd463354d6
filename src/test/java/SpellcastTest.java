/*
 * Plays spellcasting stage (0, 5) after setting its unlock entry. The sequence length is 4 plus
 * the difficulty, and each round waits in phase 3 for direction answers. A right answer advances
 * answerIndex, while a wrong one drops to phase 5 with no win. After five rounds won the unlock
 * entry is 2 and the shown text starts story page 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpellcastTest {
    /**
     * A sequence value picks the key by index: 0 up, 1 down, 2 left, 3 right.
     */
    static final int[] ANSWERS = { GameRun.UP, GameRun.DOWN, GameRun.LEFT, GameRun.RIGHT };

    /** Runs frames in real time until the round waits for an answer. */
    static void untilAsked() throws Exception {
        for (int i = 0; i < 2000 && Game.spellPhase != 3; i++) {
            GameRun.frames(1);
            Thread.sleep(10);
        }
        // Phase 3 is reached by the clock, so the loop sleeps between frames and gives up after
        // 2000 tries.
        assertEquals(3, Game.spellPhase);
    }

    @Test
    public void rightAndWrongAnswersAndFiveWonRoundsCompleteTheStage() throws Exception {
        GameRun.toMenu();
        GameMenu menu = MainCanvas.menu;
        menu.levelUnlocks[0][5] = 1;
        GameRun.launch(0, 5);
        assertEquals(4, MainCanvas.state);
        assertTrue(Game.spellcastStage);
        assertEquals(4 + Game.difficulty, Game.spellSequence.length);
        untilAsked();
        GameRun.tapAction(ANSWERS[Game.spellSequence[0]]);
        assertEquals("a right answer moves on", 1, Game.answerIndex);
        // Adding 1 modulo 4 always picks a direction other than the expected one, so the round is
        // lost for sure.
        GameRun.tapAction(ANSWERS[(Game.spellSequence[1] + 1) % 4]);
        assertEquals("a wrong answer loses the round", 5, Game.spellPhase);
        assertEquals(0, Game.roundsWon);
        while (Game.roundsWon < 5) {
            untilAsked();
            while (Game.spellPhase == 3) GameRun.tapAction(ANSWERS[Game.spellSequence[Game.answerIndex]]);
        }
        for (int i = 0; i < 1000 && MainCanvas.state == 4; i++) {
            GameRun.frames(1);
            Thread.sleep(10);
        }
        GameRun.frames(3);
        assertEquals(2, menu.levelUnlocks[0][5]);
        assertTrue("one spellcasting stage done: story 4", GameMenu.storyLines[4][0].startsWith(TileLayerView.wrappedLines[0]));
    }
}
