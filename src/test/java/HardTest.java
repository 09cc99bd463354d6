/*
 * Plays stage 0 of group 0 on difficulty 2. Game.timeLeft must drop by one per wall-clock second,
 * and reaching zero must empty player.health. The player then comes back at homeX with 100 health
 * and timeLeft reset to Game.startX.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HardTest {
    @Test
    public void onHardTheTimerCountsDownAndAtZeroThePlayerRespawns() throws Exception {
        GameRun.toMenu();
        Game.difficulty = 2;
        GameRun.launch(0, 0);
        Mole player = Game.player;
        GameRun.frames(1);
        int time = Game.timeLeft;
        // The timer follows real time, so the test sleeps just over a second rather than running
        // frames.
        Thread.sleep(1100);
        GameRun.frames(1);
        assertEquals(time - 1, Game.timeLeft);
        // The player walks away first so the later homeX check shows the respawn moved the player.
        Bot.walkTo(player.homeX - 100, player.homeY + 1, () -> false, 60);
        assertNotEquals(player.homeX, player.getPosX());
        Game.timeLeft = 1;
        Thread.sleep(1100);
        GameRun.frames(2);
        assertEquals(0, player.health);
        for (int i = 0; i < 100 && player.health == 0; i++) GameRun.frames(1);
        assertEquals(100, player.health);
        assertEquals(player.homeX, player.getPosX());
        assertEquals("the stage's starting time again", Game.startX, Game.timeLeft);
    }
}
