/*
 * Checks the particle pool on a stage whose level data is all zero: its capacity, how it treats
 * unknown kinds, how an expired particle is removed, smoke and debris that don't move, and
 * bouncing off solid tiles. Each test returns to the menu and builds a fresh ParticleSystem.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ParticleSystemTest {
    ParticleSystem particles;

    @Before
    public void openStage() throws Exception {
        GameRun.toMenu();
        // Zeroing every column leaves no solid tile, so only tiles a test sets itself can stop a
        // particle.
        for (short[] column : Game.levelData) java.util.Arrays.fill(column, (short) 0);
        particles = new ParticleSystem();
    }

    @Test
    public void thePoolHoldsFortyEightAndIgnoresUnknownKinds() {
        // Kind 40 returns true yet adds nothing, so the count stays 0.
        assertTrue(particles.addParticle(40, 0, 0, 0, 0));
        assertEquals(0, particles.particleCount);
        // Forty-eight kind-1 particles fill the pool, so the forty-ninth is refused.
        for (int i = 0; i < 48; i++) assertTrue(particles.addParticle(1, i, 0, 0, 0));
        assertFalse(particles.addParticle(1, 0, 0, 0, 0));
        assertEquals(48, particles.particleCount);
    }

    @Test
    public void anExpiredParticleIsRemovedAndTheOthersKeepTheirOrder() {
        particles.addParticle(1, 1, 0, 0, 0);
        particles.addParticle(10, 2, 0, 0, 0);
        particles.addParticle(1, 3, 0, 0, 0);
        particles.addParticle(1, 4, 0, 0, 0);
        // After 22 updates only the kind-10 particle has expired. Column 1 holds each particle's
        // second argument, so the survivors keep their order 1, 3, 4.
        for (int i = 0; i < 22; i++) particles.updateParticles();
        assertEquals(3, particles.particleCount);
        assertEquals(1, particles.particles[0][1]);
        assertEquals(3, particles.particles[1][1]);
        assertEquals(4, particles.particles[2][1]);
    }

    @Test
    public void smokeAndDebrisStayInPlaceUntilTheyExpire() {
        // Kinds 32 and 33 keep their position through an update and are gone after sixteen.
        assertTrue(particles.addParticle(32, 50, 60, 3, 3));
        assertTrue(particles.addParticle(33, 70, 60, 3, 3));
        particles.renderParticles(GameRun.g, 0, 0);
        particles.updateParticles();
        assertEquals(2, particles.particleCount);
        assertEquals(50, particles.particles[0][1]);
        assertEquals(60, particles.particles[1][2]);
        for (int i = 0; i < 15; i++) particles.updateParticles();
        assertEquals(0, particles.particleCount);
    }

    @Test
    public void aParticleBouncesOffASolidTileAtHalfSpeed() {
        Game.levelData[4][4] = 1;
        particles.addParticle(1, 90, 100, 6, 0);
        particles.updateParticles();
        // Column 3 holds the fourth argument, the speed 6, which comes back reversed and halved as
        // -3. Column 4 is unchanged at 1.
        assertEquals(-3, particles.particles[0][3]);
        assertEquals("a wall leaves the fall as it was", 1, particles.particles[0][4]);
        // The same start over tile value 20 keeps speed 6, so only some tile values stop a
        // particle.
        Game.levelData[4][4] = 20;
        particles.addParticle(1, 90, 100, 6, 0);
        particles.updateParticles();
        assertEquals("decor does not stop it", 6, particles.particles[1][3]);
    }
}
