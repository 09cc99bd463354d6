/*
 * Keeps up to 48 short-lived particles in a table of int rows. addParticle and addSpark spawn
 * them, updateParticles moves, bounces and expires them, and renderParticles draws them relative
 * to a camera offset. Sprite-backed kinds take a state slot from one of seven Sprite objects, keep
 * its number in the row, and return it through releaseSlot when they expire. Live rows stay packed
 * at the front, so a removal shifts later rows down and the update loop revisits that index.
 * Collision reads Game.levelData and Game.tileView.lowerLayerLimit.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem
{
	/**
	 * Row layout: 0 kind, 1 x, 2 y, 3 x velocity, 4 y velocity, 5 age in updates, 6 sprite slot,
	 * and 7 and 8 the target x and y, used by kind 15 only. Rows below particleCount are live.
	 */
	public int particles[][];
    public int particleCount = 0;
    Image sheet;
    Sprite dustSprites;
    Sprite smokeSprites;
    Sprite debrisSprites;
    Sprite sparkSprites;
    public static Sprite bigSparkSprites;
    Sprite smallSprites;
    Sprite tinySprites;
    private static final int frameCycle[] = {
        0, 1, 2, 3, 0, 1, 2, 3
    };
    int i;
    int tile;
    Random random = new Random();
    int px;
    int py;

    public ParticleSystem()
    {
        // A loading failure is swallowed here. Smoke, debris and dust reuse the image files of
        // bigSpark, small and tiny, but they are separate Sprite objects.
        try
        {
            sparkSprites = new Sprite("/particle_gfx.png", 8);
            sparkSprites.setFrameDelay(100);
            bigSparkSprites = new Sprite("/particle_gfx_mm.png", 4);
            smallSprites = new Sprite("/particle_gfx_sm.png", 4);
            tinySprites = new Sprite("/particle_gfx_ss.png", 4);
            smokeSprites = new Sprite("/particle_gfx_mm.png", 4);
            debrisSprites = new Sprite("/particle_gfx_sm.png", 4);
            dustSprites = new Sprite("/particle_gfx_ss.png", 4);
            bigSparkSprites.setFrameOrder(frameCycle);
            smallSprites.setFrameOrder(frameCycle);
            tinySprites.setFrameOrder(frameCycle);
            bigSparkSprites.setFrameDelay(100);
            smallSprites.setFrameDelay(100);
            tinySprites.setFrameDelay(100);
        }
        catch(Exception _ex) { }
          // Each sprite gets 48 states, the same as the table's row count.
          sparkSprites.allocStates(48);
          bigSparkSprites.allocStates(48);
          smallSprites.allocStates(48);
          tinySprites.allocStates(48);
          smokeSprites.allocStates(48);
          debrisSprites.allocStates(48);
          dustSprites.allocStates(48);
          particles = new int[48][9];
         try
        {
            // A plain image drawn whole for kinds 1 to 31 that have no sprite branch in
            // renderParticles.
            sheet = Image.createImage("/particle_gfx.png");
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    /**
     * Only kind 15 fills a row. It takes a smallSprites slot and records the target that
     * updateParticles steers toward. Returns false when the table is full or kind 15 finds no free
     * slot.
     */
    public final boolean addSpark(int kind, int x, int y, int dx, int dy, int targetX, int targetY)
    {
        if(particleCount < 48)
        {
            if(kind == 15)
            {
                particles[particleCount][0] = kind;
                particles[particleCount][1] = x;
                particles[particleCount][2] = y;
                particles[particleCount][3] = dx;
                particles[particleCount][4] = dy;
                particles[particleCount][5] = 0;
                particles[particleCount][6] = 0;
                particles[particleCount][7] = targetX;
                particles[particleCount][8] = targetY;
               particles[particleCount][6] = smallSprites.acquireSlot();
                if(particles[particleCount][6] == -1)
                return false;
               smallSprites.saveState(particles[particleCount][6]);
                particles[particleCount][5] = 0;
              smallSprites.setPlayMode(Sprite.MODE_STOP_AT_END);
                smallSprites.restart();
            }
            particleCount++;
            return true;
        }
        return false;
    }

    /**
     * Kinds 10, 11 and 12 take a slot from sparkSprites, bigSparkSprites and smallSprites. Other
     * kinds from 1 to 31 keep slot 0, and 32 and 33 are smoke and debris with zero velocity. A
     * kind outside 1 to 33 adds nothing yet returns true, so false means only a full table or no
     * free slot.
     */
    public final  boolean addParticle(int kind, int x, int y, int dx, int dy)
    {
        if(particleCount < 48)
        {
            if(kind > 0 && kind < 32)
            {
            	particles[particleCount][0] = kind;
                particles[particleCount][1] = x;
                particles[particleCount][2] = y;
                particles[particleCount][3] = dx;
                particles[particleCount][4] = dy;
                particles[particleCount][5] = 0;
                particles[particleCount][6] = 0;
                if(kind == 10)
                {
                	particles[particleCount][6] = sparkSprites.acquireSlot();
                    // Returning before particleCount++ leaves the written row outside the live
                    // range, so the next add overwrites it.
                    if(particles[particleCount][6] == -1)
                        return false;
                    sparkSprites.saveState(particles[particleCount][6]);
                    particles[particleCount][5] = 0;
                    sparkSprites.setPlayMode(Sprite.MODE_STOP_AT_END);
                    sparkSprites.restart();
                }
                if(kind == 11)
                {
                	particles[particleCount][6] = bigSparkSprites.acquireSlot();
                    if(particles[particleCount][6] == -1)
                        return false;
                    bigSparkSprites.saveState(particles[particleCount][6]);
                    particles[particleCount][5] = 0;
                    bigSparkSprites.setPlayMode(Sprite.MODE_STOP_AT_END);
                    bigSparkSprites.restart();
                }
                if(kind == 12)
                {
                	particles[particleCount][6] = smallSprites.acquireSlot();
                    if(particles[particleCount][6] == -1)
                        return false;
                    smallSprites.saveState(particles[particleCount][6]);
                    particles[particleCount][5] = 0;
                    smallSprites.setPlayMode(Sprite.MODE_STOP_AT_END);
                    smallSprites.restart();
                }
                particleCount++;
            } 
            else
            if(kind == 32)
            {
                particles[particleCount][0] = 32;
                particles[particleCount][1] = x;
                particles[particleCount][2] = y;
                particles[particleCount][3] = 0;
                particles[particleCount][4] = 0;
                particles[particleCount][5] = 0;
                particles[particleCount][6] = smokeSprites.acquireSlot();
                if(particles[particleCount][6] == -1)
                    return false;
                particles[particleCount][0] = 32;
                smokeSprites.saveState(particles[particleCount][6]);
                particles[particleCount][5] = 0;
                smokeSprites.setPlayMode(Sprite.MODE_STOP_AT_END);
                smokeSprites.restart();
               particleCount++;
            } 
            else
            	if(kind == 33)
            	{
            		particles[particleCount][0] = 33;
            		particles[particleCount][1] = x;
            		particles[particleCount][2] = y;
            		particles[particleCount][3] = 0;
            		particles[particleCount][4] = 0;
            		particles[particleCount][5] = 0;
            		particles[particleCount][6] = debrisSprites.acquireSlot();
            		if(particles[particleCount][6] == -1)
            			return false;
            		particles[particleCount][0] = 33;
            		debrisSprites.saveState(particles[particleCount][6]);
            		particles[particleCount][5] = 0;
            		debrisSprites.setPlayMode(Sprite.MODE_STOP_AT_END);
            		debrisSprites.restart();
            		particleCount++;
            	}
            return true;
        }
        return false;
    }

    /**
     * Copies the other live rows, in order, into a fresh 48-row table. arraycopy on int[][] moves
     * row references, so surviving rows keep their arrays and only the trailing rows are new.
     * Example: with 5 live rows and at 2, rows 0 and 1 stay, rows 3 and 4 move to 2 and 3, and the
     * count becomes 4.
     */
    private final  void removeParticle(int at)
    {
    	int temp[][] = new int[48][9];
        if(at == particleCount - 1)
            System.arraycopy(particles, 0, temp, 0, particleCount - 1);
        else
        if(at > 0)
        {
            System.arraycopy(particles, 0, temp, 0, at);
            System.arraycopy(particles, at + 1, temp, at, particleCount - at - 1);
        } 
        else
        if(particleCount == 1)
            System.arraycopy(particles, 0, temp, 0, 1);
        else
            System.arraycopy(particles, at + 1, temp, at, particleCount - at - 1);
        
        particles = temp;
        particleCount--;
    }

    /**
     * Kinds 1 to 31 move and age, then steer (kind 15) or fall (the others). Sprite-backed ones
     * expire when the sprite's finished flag is set or on their 21st update, and the rest then
     * bounce. Kinds 32 and 33 only age and end on their 16th update. Every other kind uses the
     * dust sprite and ends on its 11th.
     */
    public final  void updateParticles()
    {
        for(i = 0; i < particleCount; i++)
        {
            if(particles[i][0] > 0 && particles[i][0] < 32)
            {
               particles[i][1] += particles[i][3];
                particles[i][2] += particles[i][4];
               particles[i][5]++;
               // Kind 15 has no gravity. Each velocity component moves one unit per update toward
               // the target, so with x 10 and target 40, dx grows by 1 each step until x passes
               // 40, then shrinks.
               if(particles[i][0] == 15)
                {
                    if(particles[i][7] < particles[i][1])
                       particles[i][3]--;
                    if(particles[i][7] > particles[i][1])
                        particles[i][3]++;
                   if(particles[i][8] < particles[i][2])
                        particles[i][4]--;
                   if(particles[i][8] > particles[i][2])
                       particles[i][4]++;
                } 
                else
                {
                    // Gravity: with dy -3 the particle rises 3, 2 and 1 pixels, holds for one
                    // step, then falls.
                    particles[i][4]++;
                }
                if(particles[i][0] == 10)
                {
                    sparkSprites.saveState(particles[i][6]);
                    if(sparkSprites.finished || particles[i][5] > 20)
                    {
                        sparkSprites.releaseSlot(particles[i][6]);
                        removeParticle(i);
                        // continue skips the bounce step for the removed row.
                        i--;
                        continue;
                    }
                } 
                else
                if(particles[i][0] == 11)
                {
                   bigSparkSprites.saveState(particles[i][6]);
                    if(bigSparkSprites.finished || particles[i][5] > 20)
                    {
                        bigSparkSprites.releaseSlot(particles[i][6]);
                        removeParticle(i);
                        i--;
                        continue;
                    }
                } 
                else
                if(particles[i][0] == 12)
                {
                    smallSprites.saveState(particles[i][6]);
                    if(smallSprites.finished || particles[i][5] > 20)
                    {
                        smallSprites.releaseSlot(particles[i][6]);
                        removeParticle(i);
                        i--;
                        continue;
                    }
                } 
                else
                if(particles[i][0] == 15)
                {
                   smallSprites.saveState(particles[i][6]);
                    if(smallSprites.finished || particles[i][5] > 20)
                    {
                        smallSprites.releaseSlot(particles[i][6]);
                        removeParticle(i);
                        i--;
                        continue;
                    }
                } 
                else
                if(particles[i][0] == 13)
                {
                   tinySprites.saveState(particles[i][6]);
                    if(tinySprites.finished || particles[i][5] > 20)
                    {
                        tinySprites.releaseSlot(particles[i][6]);
                        removeParticle(i);
                        i--;
                        continue;
                    }
                }
                // Bounce: on a tile that isPassable accepts, each axis step is undone in turn. If
                // the particle is still on such a tile with the y step undone, the x move caused
                // it, so dx is reversed and halved. The same test with the x step undone flips dy.
                // Example: dx 5 becomes -2 and dx -5 becomes 3, since >> rounds down.
                if(isPassable(particles[i][1], particles[i][2]))
                {
                    int moveX = particles[i][3];
                    particles[i][2] -= particles[i][4];
                    if(isPassable(particles[i][1], particles[i][2]))
                        particles[i][3] = -(particles[i][3] >> 1);
                    // Each probe is undone, so the position keeps the full move and only the
                    // velocities change.
                    particles[i][2] += particles[i][4];
                    particles[i][1] -= moveX;
                    if(isPassable(particles[i][1], particles[i][2]))
                       particles[i][4] = -(particles[i][4] >> 1);
                   particles[i][1] += moveX;
                }
            } 
            else
            if(particles[i][0] == 32)
            {
                smokeSprites.saveState(particles[i][6]);
                particles[i][5]++;
                // Removed on its 16th update, since the check follows the increment.
                if(smokeSprites.finished || particles[i][5] > 15)
                {
                    smokeSprites.releaseSlot(particles[i][6]);
                    removeParticle(i);
                    // the next particle moved into this index
                    i--;
                }
            } 
            else
            if(particles[i][0] == 33)
            {
               debrisSprites.saveState(particles[i][6]);
                particles[i][5]++;
                if(debrisSprites.finished || particles[i][5] > 15)
                {
                    debrisSprites.releaseSlot(particles[i][6]);
                    removeParticle(i);
                    i--;
                }
            } else
            {
                // Any other kind, 0 and values above 33 included, is handled as dust.
                dustSprites.saveState(particles[i][6]);
                particles[i][5]++;
                if(dustSprites.finished || particles[i][5] > 10)
                {
                    dustSprites.releaseSlot(particles[i][6]);
                    removeParticle(i);
                    i--;
                }
            }
        }
    }

    /**
     * Screen position is world position minus camera. One Sprite object serves every row of its
     * kind, told apart only by slot, so each paint sits between saveState calls with the row's
     * slot. Rows with a kind below 0 or above 33 draw nothing.
     */
    public final  void renderParticles(Graphics graphics, int camX, int camY)
    {
        for(i = 0; i < particleCount; i++)
        {
            if(particles[i][0] > 0 && particles[i][0] < 32)
            {
               if(particles[i][0] == 13)
                {
                   tinySprites.saveState(particles[i][6]);
                    tinySprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                   tinySprites.paint(graphics);
                   tinySprites.saveState(particles[i][6]);
                } else
                if(particles[i][0] == 10)
                {
                    sparkSprites.saveState(particles[i][6]);
                    sparkSprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                    sparkSprites.paint(graphics);
                   sparkSprites.saveState(particles[i][6]);
                } else
                if(particles[i][0] == 11)
               {
                    bigSparkSprites.saveState(particles[i][6]);
                    bigSparkSprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                    bigSparkSprites.paint(graphics);
                   bigSparkSprites.saveState(particles[i][6]);
                } else
                if(particles[i][0] == 12)
                {
                    smallSprites.saveState(particles[i][6]);
                   smallSprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                    smallSprites.paint(graphics);
                    smallSprites.saveState(particles[i][6]);
                } else
                if(particles[i][0] == 15)
                {
                   smallSprites.saveState(particles[i][6]);
                   smallSprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                    smallSprites.paint(graphics);
                    smallSprites.saveState(particles[i][6]);
                } else
                {
                	 // Drawn 8 pixels up and left of the particle; 0x14 is Graphics.TOP |
                	 // Graphics.LEFT.
                	 graphics.drawImage(sheet, (particles[i][1] - camX - 8), (particles[i][2] - camY - 8), 0x14);
                }
            } 
            else
            if(particles[i][0] == 0)
            {
                dustSprites.saveState(particles[i][6]);
                dustSprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                dustSprites.paint(graphics);
                dustSprites.saveState(particles[i][6]);
            } 
            else
            if(particles[i][0] == 32)
            {
                smokeSprites.saveState(particles[i][6]);
                smokeSprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                smokeSprites.paint(graphics);
                smokeSprites.saveState(particles[i][6]);
            } 
            else
            if(particles[i][0] == 33)
            {
               debrisSprites.saveState(particles[i][6]);
                debrisSprites.setPosition(particles[i][1] - camX, particles[i][2] - camY);
                debrisSprites.paint(graphics);
                debrisSprites.saveState(particles[i][6]);
            }
        }
    }

    /**
     * Returns true only when the cell holds a tile id from 1 to lowerLayerLimit - 1, which lies
     * within the range TileLayerView.refreshCell places on farLayer. The cell index is the
     * coordinate divided by 24 in fixed point: x 50 gives 50 * 2731 = 136550, and 136550 >> 16 =
     * 2. An index out of range, a negative one included, throws and yields false.
     */
    public final  boolean isPassable(int x, int y)
    {
        try
        {
            tile = Game.levelData[(x * 2731) >> 16][(y * 2731) >> 16];
            if(tile <= 0 || tile >= Game.tileView.lowerLayerLimit)
                return false;
            else
                return true;
        }
        catch(Exception _ex)
        {
            return false;
        }
    }

    /**
     * Eight kind-10 sparks from one point, spread left and right. Each add fails silently when the
     * table or the spark slots run out.
     */
    public final  void emitBurst(int x, int y)
    {
        addParticle(10, x, y, -5, -3);
        addParticle(10, x, y, -5, 0);
        addParticle(10, x, y, -3, 3);
        addParticle(10, x, y, 5, -3);
        addParticle(10, x, y, 6, 0);
        addParticle(10, x, y, 5, 3);
        addParticle(10, x, y, 6, 0);
        addParticle(10, x, y, -5, 3);
    }

    public final  void emitSmoke(int x, int y)
    {
       // Three sparks of random kind 10 to 12, each rising with dy from -6 to -1. Their dx spans
       // -4 to -1, -1 to 2 and 1 to 4, so they lean left, centre and right.
       addParticle(10 + randomInt(3), x, y, -4 + randomInt(4), -1 - randomInt(6));
        addParticle(10 + randomInt(3), x, y, 2 - randomInt(4), -1 - randomInt(6));
        addParticle(10 + randomInt(3), x, y, 4 - randomInt(4), -1 - randomInt(6));
    }

    public final  void emitSparkle(int x, int y)
    {
       addParticle(12, x, y, -2 + randomInt(4), -1 - randomInt(3));
    }

    public final  void emitExplosion(int x, int y, int dx, int dy)
    {
        // The four extra particles sit below and beside the origin, with vertical speed halved or
        // quartered. The shift rounds down, so dy -5 gives -3 and -2.
        addParticle(10, x, y, dx, dy);
        addParticle(11, x + 3, y + 5, dx, dy >> 1);
        addParticle(11, x - 3, y + 5, dx, dy >> 1);
        addParticle(12, x + 5, y + 7, dx, dy >> 2);
        addParticle(12, x - 5, y + 7, dx, dy >> 2);
    }

    /**
     * The remainder keeps the sign of nextInt, so it lies between -(n - 1) and n - 1, and
     * negatives are moved up by n. A raw -7 with n 3 gives -1, then 2. n must be positive; 0
     * throws ArithmeticException.
     */
    final int randomInt(int n)
    {
        int i;
        if((i = random.nextInt() % n) < 0)
            i += n;
        return i;
    }

    public final  void emitOriented(int angle, int dx, int dy, int x, int y, int x2, int y2)
    {
        // Rotates (dx, dy) through the sine and cosine tables. Subtraction binds tighter than >>,
        // so the whole sum is shifted down by 15. px and py serve both as the spawn offset from
        // (x, y) and as the starting velocity.
        px = dx * Game.sinTable[(angle * 186413) >> 16] - dy * Game.cosTable[(angle * 186413) >> 16] >> 15;
        py = dx * Game.cosTable[(angle * 186413) >> 16] + dy * Game.sinTable[(angle * 186413) >> 16] >> 15;
       // The spark is added through Game.particles, not through this instance.
       Game.particles.addSpark(15, x + px, y + py, px, py, x2, y2);
    }
}
