/*
 * Checks that Game.randomInt stays in range and reaches every value. It also checks the sine and
 * cosine tables built during loading, where a quarter turn of 256 entries is mirrored into the
 * other three quarters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {
    @Test
    public void randomIntStaysInItsRangeAndReachesEveryValue() {
        // Each of the five values must appear at least once in 2000 draws.
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 2000; i++) {
            int value = Game.randomInt(5);
            assertTrue(value >= 0 && value < 5);
            seen[value] = true;
        }
        for (boolean b : seen) assertTrue(b);
    }

    @Test
    public void theTablesHoldAQuarterTurnMirroredIntoTheOthers() throws Exception {
        GameRun.toMenu();
        // Index 0 holds sin 32767 and cos 0, and index 128, an eighth of a turn, holds about
        // 23170, which is 32767 times the square root of one half.
        assertEquals(32767, Game.sinTable[0]);
        assertEquals(0, Game.cosTable[0]);
        assertTrue(Math.abs(Game.sinTable[255]) < 300);
        assertTrue(Game.cosTable[255] > 32400);
        assertEquals(23170, Game.sinTable[128], 200);
        // The sampled indices are 0, 17, ..., 255, all within the first quarter.
        for (int i = 0; i < 256; i += 17) {
            assertEquals(-Game.sinTable[i], Game.sinTable[511 - i]);
            assertEquals(Game.cosTable[i], Game.cosTable[511 - i]);
            assertEquals(-Game.cosTable[i], Game.cosTable[512 + i]);
            assertEquals(Game.sinTable[i], Game.sinTable[1023 - i]);
        }
    }
}
