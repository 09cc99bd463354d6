/*
 * Runs every actor in a tile-based level, one instance per actor: the player, enemies, and the
 * pickup, hanging, bouncing and popping objects. Each tick, update reads Game input and positions
 * and advances the state machine for this instance's mode. It tests terrain through isBlocked and
 * its wide and point variants against Game.levelData and Game.tileView, and render paints the
 * chosen Sprite, the player's projectile trail and the flash ring. Other actors hurt or push the
 * player by adding to damageAccum, calling fling or clearing swinging, and the player's next
 * update applies those changes. setup must run before update or render, and setWaypoints must
 * follow setMode for the waypoint-driven modes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One class serves every role, chosen by mode through setMode: 0 is the player, 1 an enemy, 2, 3
 * and 4, 6, 7 and 8 the objects commented in update. Every static field is shared by all
 * instances, so the swing, flash, ledge, stuck, hitCooldown, damageAccum and targetX values belong
 * to the single mode 0 instance, and the other modes read or change them.
 */
public final class Mole
{
    /**
     * For the player this is clamped to 0..100 at the end of each update, and reaching 0 starts
     * the death fall and respawn sequence.
     */
    int health = 100;
    boolean active = true;
    /**
     * Input flags are filled from the Game keys only in mode 0, and they are all forced false
     * while hitCooldown runs or Game.spellcastStage is set.
     */
    boolean leftPressed = false;
    boolean rightPressed = false;
    boolean jumpPressed = false;
    boolean downPressed = false;
    boolean firePressed = false;
    int posX = 0;
    int posY = 0;
    int velX = 0;
    int velY = 0;
    /**
     * 1 moves and faces left (posX decreases) and 0 right; the same value is passed to
     * Sprite.setDrawMode to mirror the image.
     */
    int facing = 0;
    /**
     * setMode sets walkSpeed to 3, or 4 for mode 2, and runSpeed to 5 only for mode 0; moveSpeed
     * is the drift speed while falling, copied from walk or run.
     */
    int walkSpeed;
    int runSpeed;
    int moveSpeed;
    /**
     * Passed to Game.cameraScroller.followSprite on respawn and compared with Game.lastBounceIndex
     * by the bouncing mode.
     */
    int index = 0;
    int screenX = 0;
    int screenY = 0;
    /**
     * Respawn point for the player and anchor for modes 6 and 8; moveToNearestWaypoint moves it
     * along with the position.
     */
    int homeX = 0;
    int homeY = 0;
    /**
     * The player writes nextState during a tick, and the velocity step copies it into state at the
     * start of the next update, when both velocities are zero.
     */
    int state = 0;
    int nextState;
    /**
     * Slot handles returned by sprites[i].acquireSlot, index for index with sprites, and handed
     * back by releaseSprites.
     */
    int[] spriteFrames;
    public Sprite[] sprites;
    int mode = 0;
    /**
     * Ground state to resume after landing or idling: 0 after walking, 5 after running.
     */
    static int restState = 0;
    /**
     * Double-tap detection: stopping a walk stamps lastTapTime and sets tapPending, and walking
     * again within 500 ms turns the walk into a run.
     */
    static long lastTapTime;
    static boolean tapPending = false;
    /**
     * Set when a climb starts from a run, and adds 5 px to the ledge alignment in state 3 to
     * offset the wide probe's reach.
     */
    static boolean shifted;
    /**
     * deepHole marks a one-row step (the cell one row up is free) as opposed to a two-row one;
     * jumpedOut plays the climb table backwards; descending pauses stages 1 to 3 for input; stuck
     * stops the falling drift.
     */
    static boolean deepHole;
    static boolean jumpedOut;
    static boolean descending;
    static boolean stuck;
    /**
     * Index into climbTable. The negative values are set-up requests read on the first climb tick:
     * -1 from walking or running into a wall, -2 from a jump or fall, -3 for dropping down from
     * idle.
     */
    static int climbStage = 0;
    /**
     * landingMinX and startY are where an upward climb ends; landingX and endY anchor the
     * climbTable offsets and are where a backward climb ends.
     */
    static int landingMinX;
    static int startY;
    static int landingX;
    static int endY;
    /**
     * Each entry is a {dx, dy} offset from (landingX, endY) for one climb stage, with dx mirrored
     * by facing.
     */
    static final int[][] climbTable = {
        {0, 0}, {9, -8}, {9, -7}, {9, -7}, {8, -6}, {6, -32}, {11, -42}, {15, -45}, {16, -48}, {19, -48}, {20, -48}
    };
    static int jumpIndex = 0;
    /**
     * Per-tick {dx, dy} steps of a jump: the eight entries move 61 px forward and end 4 px higher
     * (dy sums to -4) before falling takes over.
     */
    static final int[][] jumpTable = {
        {7, -5}, {7, -4}, {8, -3}, {9, -2}, {9, 1}, {8, 2}, {7, 3}, {6, 4}
    };
    int fallTicks;
    /**
     * A fall lasting more than this many ticks ends in the hard-landing state 7.
     */
    int hardFallTicks = 16;
    /**
     * The hard landing shows frames 8, 9 and 10 of sprites[3] for two ticks each, 6 ticks in all.
     */
    int spriteFrame = 8;
    int frameTick = 0;
    static int spellKind = 0;
    /**
     * Added to swingY each tick; the eight entries sum to 0, so the projectile bobs without
     * drifting vertically over a cycle.
     */
    static final int[] wobbleTable = {-1, -2, -1, 0, 1, 2, 1, 0};
    static int wobbleIndex = 0;
    /**
     * Both tables are indexed by Game.difficulty: the health cost of a swing, and the damage from
     * touching an enemy (halved for mode 6).
     */
    public static final int[] spellCost = {2, 5, 10};
    public static final int[] touchDamage = {5, 10, 20};
    public static boolean firstHit = true;
    /**
     * Positive values damage and negative values heal. Any actor may add to it during a tick, and
     * the player applies it to health and resets it to 0.
     */
    public static int damageAccum = 0;
    /**
     * The player resets this to 55 in each update and sets it to its x on a hard landing; enemies
     * turn toward it whenever it differs from 55.
     */
    public static int targetX;
    /**
     * Enemy phase countdown; waitTicks counts time in states 2 and 3, and stunTicks holds an enemy
     * in its pause after it grabs the player.
     */
    int timer = 0;
    int waitTicks;
    int stunTicks;
    /**
     * One flag per waypoint for modes 3 and 4, created only by setWaypoints.
     */
    boolean[] collected;
    /**
     * Steps by 4 and wraps to 0 after 356, giving the direction of oriented particles.
     */
    int spinAngle = 0;
    int sparkTick = 0;
    /**
     * Frame 0 to 6 of the mode 6 sprite; it is static, so every mode 6 instance shares it.
     */
    static int animState = 0;
    int chosenSprite = 2;
    /**
     * Static, so touching any one mode 2 instance wakes every mode 2 instance.
     */
    static boolean started = false;
    static int phaseTicks;
    static boolean swinging = false;
    static int swingX;
    static int swingY;
    /**
     * Four trailing points of the projectile, index 0 newest, drawn as shrinking dots behind it.
     */
    static int[] trailX = new int[4];
    static int[] trailY = new int[4];
    static int swingVelX;
    static int swingVelY;
    static int swingTicks = 0;
    /**
     * Lifetime of the current swing in ticks: 35 for spell kind 0 and 20 for kind 1.
     */
    static int swingLimit = 45;
    static boolean flashing = false;
    static int flashIndex = 0;
    /**
     * The flash ring steps through these colours, one step per two render calls, while its radius
     * shrinks by 4 px per step from flashRadius.
     */
    static int[] flashColors = {
        0x444444, 0x666666, 0x998888, 0x998888, 0xAA8888, 0xAA8888,
        0xAA9999, 0xAA9999, 0x555555, 0x333333, 0x222222, 0x111111
    };
    static int flashX = 0;
    static int flashY = 0;
    static int flashRadius = 20;
    static int flashSize;
    static boolean flashToggle = true;
    /**
     * Ticks left during which the player's input is ignored after a hit.
     */
    static int hitCooldown = 0;
    /**
     * upCount adds to each bounce's launch speed (0, 2, 4, 6, then capped at 8), and an idle
     * landing on solid ground resets it along with hitTotal.
     */
    static int hitTotal;
    static int upCount = 0;
    static int wakeTicks;
    /**
     * -1 means the mode 8 object is hidden and not popping; 0 and up counts ticks toward the next
     * frame change.
     */
    static int popTimer = -1;
    static int popFrame = 0;
    /**
     * Scratch values written by every tile and hit test and shared across instances, so they are
     * only meaningful right after the call that set them.
     */
    static int tileIndex = 0;
    static int tileX = 0;
    static int tileY = 0;
    static int probeX;
    static int probeY;
    boolean hitResult;
    public int[][] waypoints;
    /**
     * -1 until moveToNearestWaypoint first places the object.
     */
    int currentWaypoint = -1;
    /**
     * Counts up to 8, and the waypoint modes then look for a nearer waypoint again.
     */
    int animTick = 0;

    /**
     * Hands each slot acquired in setup back to its sprite, so setup must have run first.
     */
    public final void releaseSprites()
    {
        for (int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++) {
            sprites[spriteIndex].releaseSlot(spriteFrames[spriteIndex]);
        }
    }

    /**
     * type and xoffset are not read. The home point starts at the given position.
     */
    public final void setup(Sprite[] newSprites, int newPosX, int newPosY, int type, int newIndex, int newFacing, int xoffset)
    {
        sprites = newSprites;
        posX = newPosX;
        posY = newPosY;
        homeX = newPosX;
        homeY = newPosY;
        facing = newFacing;
        index = newIndex;
        // Slot i pairs with sprites[i], and the update and release code rely on that pairing.
        spriteFrames = new int[sprites.length];
        for (int slot = 0; slot < sprites.length; slot++) {
            spriteFrames[slot] = sprites[slot].acquireSlot();
        }
    }

    public final void update()
    {
        switch (mode) {
            case 0: // Player
                // Any trigger code sets state 1 ahead of the velocity step below, which then
                // replaces it with nextState when the player is still, or with 4 when it is
                // moving.
                if (Game.triggerCode > -1) {
                    state = 1;
                }
                // Restores the 55 value each tick, so a hard landing's targetX only lasts until
                // the player's next update.
                if (targetX != 55) targetX = 55;

                // On difficulty 2, running out of time kills the player: -100 is clamped to 0 at
                // the end of this update, which starts the death sequence.
                if (Game.difficulty == 2 && Game.timeLeft == 0) {
                    health = -100;
                }

                // Advances the projectile one step per tick until swingLimit ticks have passed or
                // it strikes a solid tile.
                if (swinging) {
                    swingTicks++;
                    if (swingTicks < swingLimit) {
                        // Each older trail point copies the next newer one, and points 1 and 2
                        // sink 1 px as they move, so the tail droops.
                        trailX[3] = trailX[2]; trailY[3] = trailY[2];
                        trailX[2] = trailX[1]; trailY[2] = trailY[1] + 1;
                        trailX[1] = trailX[0]; trailY[1] = trailY[0] + 1;

                        swingX += swingVelX; swingY += wobbleTable[wobbleIndex];
                        wobbleIndex++; if (wobbleIndex >= wobbleTable.length) wobbleIndex = 0;

                        // Only solid terrain at the projectile's exact point ends it here; actors
                        // end it through checkHit.
                        if (isBlockedAt(swingX, swingY)) {
                            swinging = false; swingTicks = 0;
                            Game.particles.emitSparkle(swingX, swingY);
                        }

                        spinAngle += 4; if (spinAngle > 358) spinAngle = 0;
                        // This runs every third tick (sparkTick 2 down to -1). It slows
                        // horizontal speed by 1 toward a magnitude of 4, so 10 reaches 4 after six
                        // slowdowns, 18 ticks.
                        sparkTick--;
                        if (sparkTick < 0) {
                            Game.particles.emitOriented(spinAngle, 5, 0, swingX, swingY, swingX, swingY);
                            sparkTick = 2;
                            if (swingVelX < 0) {
                                swingVelX++; if (swingVelX > -4) swingVelX = -4;
                            } else {
                                swingVelX--; if (swingVelX < 4) swingVelX = 4;
                            }
                        }
                        // Trail point 0 trails the head by an eighth of its velocity: for
                        // swingVelX -10, -10 >> 3 is -2, so the point sits 2 px to the right.
                        trailX[0] = swingX - (swingVelX >> 3);
                        trailY[0] = swingY - (swingVelY >> 3);
                    } else {
                        swinging = false; swingTicks = 0;
                    }
                }

                if (!Game.spellcastStage) {
                    // While hitCooldown counts down all input is dropped, and stuck stops the
                    // automatic forward drift in the fall state, so a flung player goes only where
                    // its velocity takes it.
                    if (hitCooldown == 0) {
                        leftPressed = Game.leftKey;
                        rightPressed = Game.rightKey;
                        jumpPressed = Game.upKey;
                        downPressed = Game.downKey;
                        // Either the fire key or the left soft key starts a swing.
                        firePressed = Game.fireKey | Game.leftSoftKey;
                    } else {
                        hitCooldown--;
                        leftPressed = false; rightPressed = false; jumpPressed = false; downPressed = false; firePressed = false;
                        stuck = true;
                    }
                } else {
                    leftPressed = false; rightPressed = false; jumpPressed = false; downPressed = false; firePressed = false;
                    // During the spell stage more particle layers appear as roundsWon grows: smoke
                    // near the feet above 1 round, then wider and higher sparkles above 2 and 3.
                    if (Game.roundsWon > 1) Game.particles.emitSmoke(posX - 20 + Game.randomInt(40), posY - Game.randomInt(10));
                    if (Game.roundsWon > 2) Game.particles.emitSparkle(posX - 40 + Game.randomInt(80), posY - Game.randomInt(10) - 50);
                    if (Game.roundsWon > 3) Game.particles.emitSparkle(posX - 80 + Game.randomInt(160), posY - Game.randomInt(10) - 90);
                }

                // Knockback step. A still player takes its pending nextState, a climb cancels the
                // velocity, and otherwise the player falls (state 4, unless in 8) while velocity
                // decays by 1 a tick; fling(6, -4) thus moves 6+5+4+3+2+1 = 21 px sideways and 10
                // px up.
                if (velX == 0 && velY == 0) {
                    state = nextState;
                } else {
                    if (state == 3) {
                        velX = 0; velY = 0; state = nextState;
                    } else {
                        if (state != 8) { state = 4; nextState = 4; }
                        posX += velX; posY += velY;
                        // On hitting a wall, velX is reversed and applied once, stepping the
                        // player back out of the solid tile.
                        if (state != 8 && isBlocked(0, 0)) { velX = -velX; posX += velX; }
                        if (velX < 0) velX++; else if (velX > 0) velX--;
                        if (velY < 0) velY++; else if (velY > 0) velY--;
                    }
                }

                // A swing needs health above its cost. The cost is added to damageAccum and taken
                // off health later in the tick. spellCost is indexed by Game.difficulty, so it
                // must be 0 to 2.
                if (firePressed && !swinging && health > spellCost[Game.difficulty]) {
                    // The projectile starts 20 px above the feet, and all four trail points start
                    // there so no old trail is drawn.
                    swinging = true;
                    swingX = posX; swingY = posY - 20;
                    trailX[0] = swingX; trailX[1] = swingX; trailX[2] = swingX; trailX[3] = swingX;
                    trailY[0] = swingY; trailY[1] = swingY; trailY[2] = swingY; trailY[3] = swingY;
                    spellKind = Game.spellKind;
                    // Kind 0 flies at 10 px a tick for 35 ticks and kind 1 at 6 px a tick for 20
                    // ticks; swingVelY only offsets trail point 0, since the height follows
                    // wobbleTable.
                    switch (spellKind) {
                        case 0:
                            swingLimit = 35; swingVelY = -5;
                            if (facing == 1) swingVelX = -10; else swingVelX = 10;
                            break;
                        case 1:
                            swingLimit = 20; swingVelY = 0;
                            if (facing == 1) swingVelX = -6; else swingVelX = 6;
                            break;
                    }
                    damageAccum += spellCost[Game.difficulty];
                }

                // Publishes the climb stage through the shared Sprite.globalFrame while climbing.
                if (state == 3) Sprite.globalFrame = climbStage;

                switch (state) {
                    case 0: // Walk
                        restState = 0; moveSpeed = walkSpeed;
                        // A jump takes priority over movement; jumpIndex -1 tells state 2 that
                        // this is its first tick.
                        if (jumpPressed) { nextState = 2; jumpIndex = -1; break; }
                        // A walk key pressed within 500 ms of stopping turns this walk into a run,
                        // because the direction branches below leave nextState at 5.
                        if (tapPending) {
                            if (System.currentTimeMillis() - lastTapTime < 500) nextState = 5;
                            tapPending = false;
                        }
                        if (leftPressed) { posX -= walkSpeed; facing = 1; }
                        else if (rightPressed) { posX += walkSpeed; facing = 0; }
                        else { nextState = 1; lastTapTime = System.currentTimeMillis(); tapPending = true; }

                        // After the step, a solid cell at the body means a wall. If the cell one
                        // row up is free a one-row climb starts, if two rows up is free a two-row
                        // climb starts, and otherwise the step is undone.
                        if (isBlocked(0, 0)) {
                            if (!isBlocked(0, -1)) { shifted = false; nextState = 3; climbStage = -1; deepHole = true; jumpedOut = false; descending = false; }
                            else if (!isBlocked(0, -2)) { shifted = false; nextState = 3; climbStage = -1; deepHole = false; jumpedOut = false; descending = false; }
                            else { if (facing == 1) posX += walkSpeed; else posX -= walkSpeed; }
                        } else {
                            // Probes 1 px below: solid ground snaps the player up to the first
                            // free pixel, and empty space starts a fall.
                            posY++;
                            if (isBlocked(0, 0)) { posY--; while(isBlocked(0, 0)) posY--; }
                            else nextState = 4;
                        }
                        break;

                    case 1: // Idle
                        // fallTicks counts falling ticks, and it restarts whenever the player is
                        // idle.
                        fallTicks = 0;
                        if (jumpPressed) { nextState = 2; jumpIndex = -1; break; }
                        // Down with three free cells in the column behind the player (the side it
                        // is not facing), in its own row and the two below, starts a drop down
                        // that side.
                        if (downPressed) {
                            if (facing == 1) { if (!isBlocked(1, 0) && !isBlocked(1, 1) && !isBlocked(1, 2)) { shifted = false; nextState = 3; climbStage = -3; deepHole = false; jumpedOut = true; descending = true; } }
                            else { if (!isBlocked(-1, 0) && !isBlocked(-1, 1) && !isBlocked(-1, 2)) { shifted = false; nextState = 3; climbStage = -3; deepHole = false; jumpedOut = true; descending = true; } }
                        }
                        posY++;
                        // Solid ground under an idle player ends any bounce streak's hitTotal and
                        // upCount.
                        if (isBlocked(0, 0)) { hitTotal = 0; upCount = 0; posY--; while(isBlocked(0, 0)) posY--; }
                        else nextState = 4;
                        if (leftPressed) facing = 1; if (rightPressed) facing = 0;
                        // A direction key resumes whichever ground mode, walk or run, was last
                        // used.
                        if (leftPressed || rightPressed) nextState = restState;
                        break;

                    case 2: // Jump
                        if (jumpIndex == -1) { jumpIndex = 0; sprites[2].setFrame(jumpIndex); }
                        if (jumpIndex < jumpTable.length) {
                            sprites[2].setFrame(jumpIndex);
                            if (facing == 1) posX -= jumpTable[jumpIndex][0]; else posX += jumpTable[jumpIndex][0];
                            posY += jumpTable[jumpIndex][1];
                            // Past the last entry, jumpIndex stays at 7 and falling takes over;
                            // this keeps the index valid for the push-back lookups just below.
                            jumpIndex++; if (jumpIndex >= jumpTable.length) { jumpIndex--; nextState = 4; }

                            // Body in a wall: a free cell one row up grabs a one-row ledge, a free
                            // cell two rows up grabs a two-row ledge that pauses for input, and
                            // otherwise the step is undone, the player is knocked back 3 and falls
                            // stuck.
                            if (isBlocked(0, 0)) {
                                if (!isBlocked(0, -1)) { shifted = false; nextState = 3; climbStage = -2; deepHole = true; jumpedOut = false; descending = false; }
                                else if (!isBlocked(0, -2)) { shifted = false; nextState = 3; climbStage = -2; deepHole = false; jumpedOut = false; descending = true; }
                                else { if (facing == 1) { posX += jumpTable[jumpIndex][0]; velX += 3; } else { posX -= jumpTable[jumpIndex][0]; velX -= 3; } nextState = 4; stuck = true; }
                            } else if (isBlocked(0, -1)) {
                                if (!isBlocked(0, -2)) { shifted = false; nextState = 3; climbStage = -2; deepHole = false; jumpedOut = false; descending = true; }
                                else { if (facing == 1) { posX += jumpTable[jumpIndex][0]; velX += 3; } else { posX -= jumpTable[jumpIndex][0]; velX -= 3; } nextState = 4; stuck = true; }
                            }
                        } else nextState = 4;
                        break;

                    case 3: // Climb onto or down a ledge
                        // Drop set-up: x moves across the next column boundary plus 10. Facing 1
                        // at posX 100 gives 100 % 24 = 4, so posX becomes 130 and landingMinX 110.
                        // endY is 48 px below, and stage 10 ({20, -48}) places the player back at
                        // its starting height, from where the table plays down.
                        if (climbStage == -3) {
                            if (facing == 1) { if (shifted) posX -= 5; posX += 10 + (24 - posX % 24); landingMinX = posX - 20; landingX = posX; }
                            else { if (shifted) posX += 5; posX -= 10 + (posX % 24); landingMinX = posX + 20; landingX = posX; }
                            startY = posY; posY += 48; endY = posY;
                            climbStage = 10; sprites[state].setFrame(climbStage);
                            velX = 0; velY = 0;
                        } else if (climbStage == -2) {
                            if (facing == 1) { if (shifted) posX -= 5; posX += 10 + (24 - posX % 24); landingMinX = posX - 20; landingX = posX; }
                            else { if (shifted) posX += 5; posX -= 10 + (posX % 24); landingMinX = posX + 20; landingX = posX; }
                            // Snaps y down to the next multiple of 24, for example 100 becomes
                            // 120, while 120 becomes 144 because 24 - 0 is a full step. One-row
                            // grabs start at stage 6 and two-row grabs at stage 3.
                            if (deepHole) { posY += 24 - (posY % 24); startY = posY - 24; endY = posY + 24; climbStage = 6; }
                            else { posY += 24 - (posY % 24); startY = posY - 48; endY = posY; climbStage = 3; }
                            sprites[state].setFrame(climbStage);
                            velX = 0; velY = 0;
                        } else if (climbStage == -1) {
                            if (facing == 1) { if (shifted) posX -= 5; posX += 10 + (24 - posX % 24); landingMinX = posX - 20; landingX = posX; }
                            else { if (shifted) posX += 5; posX -= 10 + (posX % 24); landingMinX = posX + 20; landingX = posX; }
                            // A walk-in climb keeps its y. A one-row step spans startY 24 px above
                            // to endY 24 px below, and a two-row step ends 48 px above.
                            if (deepHole) { startY = posY - 24; endY = posY + 24; } else { startY = posY - 48; endY = posY; }
                            if (jumpedOut) climbStage = 7; else if (deepHole) climbStage = 6; else climbStage = 0;
                            sprites[state].setFrame(climbStage);
                            velX = 0; velY = 0;
                        }

                        // While paused at stages 1 to 3, jump climbs on upward. Pressing away from
                        // the wall, or down, reverses into a backward climb, and down also keeps
                        // stuck so the player does not turn at the end. With no key the pose is
                        // held.
                        if (descending && climbStage > 0 && climbStage < 4) {
                            if (jumpPressed) { stuck = false; descending = false; jumpedOut = false; climbStage++; }
                            else if (leftPressed && facing == 0) { stuck = false; descending = false; jumpedOut = true; climbStage--; }
                            else if (rightPressed && facing == 1) { stuck = false; descending = false; jumpedOut = true; climbStage--; }
                            else if (downPressed) { stuck = true; descending = false; jumpedOut = true; climbStage--; }
                            if (facing == 1) posX = landingX - climbTable[climbStage][0]; else posX = landingX + climbTable[climbStage][0];
                            posY = endY + climbTable[climbStage][1];
                            sprites[state].setFrame(climbStage);
                        } else if (!jumpedOut && climbStage < climbTable.length) {
                            if (facing == 1) posX = landingX - climbTable[climbStage][0]; else posX = landingX + climbTable[climbStage][0];
                            posY = endY + climbTable[climbStage][1];
                            sprites[state].setFrame(climbStage);
                            climbStage++;
                        } else if (jumpedOut && climbStage > 3) {
                            if (facing == 1) { posX = landingX - climbTable[climbStage][0]; posY = endY + climbTable[climbStage][1]; }
                            else { posX = landingX + climbTable[climbStage][0]; posY = endY + climbTable[climbStage][1]; }
                            sprites[state].setFrame(climbStage);
                            climbStage--;
                        } else {
                            nextState = 1; velX = 0; velY = 0;
                            // A backward climb lands at (landingX, endY) and turns to face away
                            // from the ledge unless stuck was kept; an upward one lands on top at
                            // (landingMinX, startY).
                            if (jumpedOut) {
                                posX = landingX; posY = endY;
                                if (!stuck) { if (facing == 1) facing = 0; else facing = 1; }
                            } else { posX = landingMinX; posY = startY; }
                            climbStage = 0;
                        }
                        break;

                    case 4: // Fall
                        // Only a living player steers and collides here; a dead one takes the
                        // branch at the bottom.
                        if (health > 0) {
                            if (leftPressed) {
                                // While stuck, a direction key tests a step of moveSpeed that way,
                                // sliding back 1 px at a time out of any wall, and stuck stays set
                                // only if it had to slide. A free step is undone here because the
                                // drift line below applies it.
                                if (stuck) { stuck = false; posX -= moveSpeed; while(isBlocked(0, 0)) { posX++; stuck = true; } if (!stuck) { posX += moveSpeed; } }
                                facing = 1;
                            } else if (rightPressed) {
                                if (stuck) { stuck = false; posX += moveSpeed; while(isBlocked(0, 0)) { posX--; stuck = true; } if (!stuck) { posX -= moveSpeed; } }
                                facing = 0;
                            }
                            // Unless stuck, a falling player drifts forward at the walk or run
                            // speed that was in use before the fall.
                            if (!stuck) { if (facing == 1) posX -= moveSpeed; else posX += moveSpeed; }

                            // Falling into a wall tries the same ledge grabs as a jump. Otherwise
                            // it backs off, undoes any upward velocity, pushes down out of the
                            // solid cell and continues the 6 px fall.
                            if (isBlocked(0, 0)) {
                                stuck = false;
                                if (!isBlocked(0, -1)) { shifted = false; nextState = 3; climbStage = -2; deepHole = true; jumpedOut = false; descending = false; }
                                else if (!isBlocked(0, -2)) { shifted = false; nextState = 3; climbStage = -2; deepHole = false; jumpedOut = false; descending = true; }
                                else {
                                    if (facing == 1) { if (!stuck) posX += moveSpeed; stuck = true; }
                                    else { if (!stuck) posX -= moveSpeed; stuck = true; }
                                    if (velY < 0) posY += -velY;
                                    velX = 0; velY = 0;
                                    while(isBlocked(0, 0)) posY++;
                                    if (velX == 0 && velY == 0) {
                                        // Each falling tick drops 6 pixels. More than hardFallTicks
                                        // ticks (17 or more, about 102 pixels) makes the landing
                                        // hard (state 7) and sets targetX. Rising out of the
                                        // ground ends the fall.
                                        posY += 6; fallTicks++;
                                        while(isBlocked(0, 0)) { posY--; stuck = false;
                                            if (fallTicks > hardFallTicks) { targetX = posX; nextState = 7; } else nextState = restState; }
                                    }
                                }
                            } else if (isBlocked(0, -1)) {
                                stuck = false;
                                if (!isBlocked(0, -2)) { shifted = false; nextState = 3; climbStage = -2; deepHole = false; jumpedOut = false; descending = true; }
                                else {
                                    if (facing == 1) { if (!stuck) posX += moveSpeed; if (velY == 0) stuck = true; }
                                    else { if (!stuck) posX -= moveSpeed; if (velY == 0) stuck = true; }
                                    if (velY < 0) posY += -velY;
                                    velX = 0; velY = 0;
                                    while(isBlocked(0, -1)) posY++;
                                    if (velX == 0 && velY == 0) {
                                        posY += 6; fallTicks++;
                                        while(isBlocked(0, 0)) { posY--; stuck = false;
                                            if (fallTicks > hardFallTicks) { targetX = posX; nextState = 7; } else nextState = restState; }
                                    }
                                }
                            } else if (velX == 0 && velY == 0) {
                                posY += 6; fallTicks++;
                                while(isBlocked(0, 0)) { posY--; stuck = false;
                                    if (fallTicks > hardFallTicks) { targetX = posX; nextState = 7; } else nextState = restState; }
                            }
                        } else {
                            // A dead player keeps drifting and sinks 6 px a tick with smoke and no
                            // collision, until the respawn check below.
                            if (facing == 1) posX -= moveSpeed; else posX += moveSpeed;
                            posY += 6;
                            Game.particles.emitSmoke(posX, posY - 15);
                        }
                        // Any landing ends a Game.bonusStage bounce streak, keeping the best count in
                        // bestStreak.
                        if (Game.bonusStage && nextState != 4) {
                            if (Game.startX > Game.bestStreak) Game.bestStreak = Game.startX;
                            Game.startX = 0; Game.lastBounceIndex = 0;
                        }
                        break;

                    case 5: // Run
                        // Run uses runSpeed and the wide probe, which tests a point 5 px ahead in
                        // the facing direction. Climbs started here set shifted to offset that
                        // reach.
                        moveSpeed = runSpeed; restState = 5;
                        if (jumpPressed) { nextState = 2; jumpIndex = -1; break; }
                        if (leftPressed) { posX -= runSpeed; facing = 1; }
                        else if (rightPressed) { posX += runSpeed; facing = 0; }
                        else { restState = 0; nextState = 1; }

                        if (isBlockedWide(0, 0)) {
                            if (!isBlockedWide(0, -1)) { shifted = true; nextState = 3; climbStage = -1; deepHole = true; jumpedOut = false; descending = false; }
                            else if (!isBlockedWide(0, -2)) { shifted = true; nextState = 3; climbStage = -1; deepHole = false; jumpedOut = false; descending = false; }
                            else { if (facing == 1) posX += runSpeed; else posX -= runSpeed; }
                        } else {
                            posY++;
                            if (isBlockedWide(0, 0)) { posY--; while(isBlockedWide(0, 0)) posY--; }
                            else nextState = 4;
                        }
                        break;

                    case 6: // Held while Game.spellcastStage; once it clears the player stands idle again
                        nextState = 1;
                        break;

                    case 7: // Hard landing
                        sprites[3].setFrame(spriteFrame);
                        // Each frame lasts two ticks; after frame 10 the player resumes restState
                        // and spriteFrame is back at 8 for the next landing.
                        switch (spriteFrame) {
                            case 8:
                                frameTick++;
                                if (frameTick >= 2) { frameTick = 0; spriteFrame = 9; }
                                break;
                            case 9:
                                frameTick++;
                                if (frameTick >= 2) { frameTick = 0; spriteFrame = 10; }
                                break;
                            case 10:
                                frameTick++;
                                if (frameTick >= 2) { frameTick = 0; spriteFrame = 8; nextState = restState; }
                                break;
                        }
                        break;
                }

                if (!Game.spellcastStage) {
                    // A negative total heals, shown by a sparkle when health is below full.
                    if (health < 100 && damageAccum < 0) Game.particles.emitSparkle(posX, posY - 5);
                    health -= damageAccum;
                    if (health < 0) health = 0; else if (health > 100) health = 100;
                    damageAccum = 0;

                    // On the first tick at 0 health, the camera moves to the body and velY -15
                    // launches it up about 120 px (15+14+…+1) before it sinks.
                    if (health == 0) {
                        nextState = 4;
                        if (firstHit) {
                            Game.cameraScroller.setTarget(posX, posY, 3, 3);
                            firstHit = false; velY = -15;
                        }
                        // Once the body is more than 208 px below the top of the view, the player
                        // respawns at home with full health, the time is reset from Game.startX,
                        // and the camera follows it again.
                        if (posY - Game.offsetY > 208) {
                            posX = homeX; posY = homeY; health = 100;
                            Game.timeLeft = Game.startX;
                            Game.cameraScroller.followSprite(index);
                            firstHit = true;
                        }
                    }
                }
                // The spell stage holds the player in state 6 every tick.
                if (Game.spellcastStage) { nextState = 6; state = 6; }
                Game.playerHealth = health;
                break;

            case 1: // Enemy
                animTick++;
                // Every 8 ticks the object may jump to the waypoint nearest Game.player.
                if (animTick >= 8) { animTick = 0; moveToNearestWaypoint(); }
                if (targetX != 55) { if (targetX <= posX) facing = 1; else facing = 0; }

                // Screen position and sprite state are refreshed every tick; any exception thrown
                // here is ignored and the tick continues.
                try {
                    screenX = posX - Game.offsetX; screenY = posY - Game.offsetY;
                    sprites[state].saveState(spriteFrames[state]);
                    sprites[state].setDrawMode(facing); sprites[state].setPosition(screenX, screenY);
                } catch (Exception ex) { }

                // A projectile hit knocks the enemy up and away from it, 8 px a tick, into state
                // 3; checkHit has already stopped the swing.
                if (checkHit()) {
                    waitTicks = 0; state = 3; velY = -8;
                    if (swingX < posX) velX = 8; else velX = -8;
                    Game.particles.emitSparkle(posX, posY - 15);
                }

                // Walking (0) and pausing (1) alternate on random timers, and stunTicks freezes
                // the pause timer. States 3 and 2 alternate unless Game.officeStage. After 100 ticks the
                // enemy goes back to 1.
                switch (state) {
                    case 0: timer--; if (timer < 0) { timer = 25 + Game.randomInt(25); state = 1; } break;
                    case 1:
                        if (stunTicks == 0) { timer--; if (timer < 0) { timer = 50 + Game.randomInt(25); state = 0; } }
                        else stunTicks--;
                        break;
                    case 2:
                        waitTicks++; if (waitTicks > 100) { state = 1; Game.particles.emitSparkle(posX, posY - 15); }
                        timer--; if (timer < 0) { timer = 25 + Game.randomInt(25); state = 3; }
                        break;
                    case 3:
                        waitTicks++; if (waitTicks > 100) { state = 1; Game.particles.emitSparkle(posX, posY - 15); }
                        timer--; if (timer < 0) { timer = 50 + Game.randomInt(25); if (!Game.officeStage) state = 2; }
                        break;
                }

                // States 0 and 2 walk, turning around and stepping back at walls.
                switch (state) {
                    case 0: case 2:
                        if (facing == 1) posX -= walkSpeed; else posX += walkSpeed;
                        if (isBlocked(0, 0)) { if (facing == 1) { facing = 0; posX += walkSpeed; } else { facing = 1; posX -= walkSpeed; } }
                        break;
                }

                if (stunTicks == 0 && (state == 0 || state == 1)) {
                    // Touching an unstunned enemy pushes both apart, costs touchDamage, and stuns
                    // the enemy for 50 ticks so it can't grab again at once.
                    if (checkGrab()) {
                        // The player is flung 6 px a tick away from the enemy and 4 up, with a
                        // 15-tick input cooldown, and the enemy recoils 4 px a tick the other way.
                        if (Game.player.getPosX() < posX) { velX = 4; facing = 0; Game.player.fling(-6, -4, true); }
                        else { velX = -4; facing = 1; Game.player.fling(6, -4, true); }
                        velY = -3; damageAccum += touchDamage[Game.difficulty]; stunTicks = 50; state = 1;
                    }
                }
                // Applies velocity with wall bounce, then the gravity step.
                move(true); fall();
                break;

            case 2: // Wakes up once touched
                if (Game.spellcastStage) state = 1;
                // Standing in this object heals the player 1 point a tick and wakes every mode 2
                // instance.
                if (checkTouch()) {
                    damageAccum--;
                    if (!started) started = true;
                    // In the cellar stage with all three runes, a touch sets Game.triggerCode,
                    // which forces the player's state to 1 at its next update.
                    if (Game.cellarStage && Game.runeCount == 3) Game.triggerCode = 0;
                }
                if (started) {
                    switch (state) {
                        case 0:
                            if (facing == 1) posX -= walkSpeed; else posX += walkSpeed;
                            if (isBlocked(0, 0)) { if (facing == 1) { facing = 0; posX += walkSpeed; } else { facing = 1; posX -= walkSpeed; } }
                            // A walker stops once the player is within 10 px vertically and 48 px
                            // horizontally.
                            probeX = Game.player.getPosX(); probeY = Game.player.getPosY();
                            if (Math.abs(posY - probeY) < 10 && Math.abs(posX - probeX) < 48) state = 1;
                            break;
                        case 1:
                            phaseTicks++;
                            if (phaseTicks > 25) {
                                phaseTicks = 0; state = 2;
                                // After 25 ticks of pause, a random special sprite is picked and
                                // played in state 2.
                                chosenSprite = 2 + Game.randomInt(Game.salemSpecialCount);
                                // Keeps chosenSprite within 2 to 1 + salemSpecialCount, falling back to
                                // 2.
                                if (chosenSprite < 2 || chosenSprite >= 2 + Game.salemSpecialCount) chosenSprite = 2;
                            }
                            // falls through: shares the distance and animation checks with state 2
                        case 2:
                            probeX = Game.player.getPosX(); probeY = Game.player.getPosY();
                            // It resumes walking only when the player is away on both axes, since
                            // both distance tests must hold.
                            if (Math.abs(posY - probeY) > 10 && Math.abs(posX - probeX) > 48) { state = 0; phaseTicks = 0; }
                            // When the chosen animation has played through it is restarted for
                            // next time, and the pause begins again.
                            if (sprites[chosenSprite].finished) { sprites[chosenSprite].restart(); state = 1; }
                            break;
                    }
                } else state = 1;
                move(true); fall();
                // With all three runes collected, the goal point follows this object.
                if (Game.runeCount == 3) { Game.goalX = posX; Game.goalY = posY; }
                break;

            case 3:
            case 4: // Pickups at the nearest free waypoint
                state = 0;
                animTick++; if (animTick >= 8) { animTick = 0; moveToNearestWaypoint(); }
                // collected and currentWaypoint must be set, so setWaypoints must follow setMode with a
                // non-empty list, or these indexes throw.
                if (!collected[currentWaypoint]) {
                    // Mode 3 shows the frame matching its waypoint index, and mode 4 always shows
                    // frame 0.
                    if (mode == 3) sprites[0].setFrame(currentWaypoint);
                    else sprites[0].setFrame(0);
                    spinAngle += 4; if (spinAngle > 358) spinAngle = 0;
                    // Emits an oriented particle on every second tick while the item is
                    // uncollected.
                    if ((animTick & 1) == 0)
                        Game.particles.emitOriented(spinAngle, 5, 0, posX, posY - 12, posX, posY - 12);
                }
                // Collection needs the player's body box on the item, and nothing happens while
                // Game.notepadCarried is set.
                if (!collected[currentWaypoint] && !Game.notepadCarried && checkStrike()) {
                    // Mode 3 advances Game.runeCount per pickup; mode 4 sets Game.notepadCarried.
                    // moveToNearestWaypoint then moves to the nearest uncollected waypoint.
                    if (mode == 3) { Game.runeCount++; collected[currentWaypoint] = true; MainCanvas.sparkRun = true; }
                    else { collected[currentWaypoint] = true; Game.notepadCarried = true; MainCanvas.sparkRun = true; }
                    moveToNearestWaypoint();
                }
                break;

            case 6: // Hangs on a line from its home point
                state = 0; animTick++;
                if (animTick >= 8) { animTick = 0; moveToNearestWaypoint(); }
                // At home it starts a drop with velY 11, up to 66 px (11+10+…+1) through move,
                // while a 1 px per tick pull on each axis draws it back; animState climbs to 3
                // during the drop and to 6 once velY reaches 0.
                if (posX == homeX && posY == homeY) { velY = 11; animState = 0; }
                else {
                    if (velY > 0 && animState < 3) animState++;
                    else if (velY == 0 && animState < 6) animState++;
                    if (posY > homeY) posY--; else if (posY < homeY) posY++;
                    if (posX > homeX) posX--; else if (posX < homeX) posX++;
                }
                // Only hits while not recoiling sideways. fling first sets a 15-tick cooldown and
                // the next line shortens it to 7, while the player loses half the touch damage.
                if (checkStrike() && velX == 0) {
                    if (Game.player.getPosX() < posX) { velX = 4; Game.player.fling(-4, -4, true); }
                    else { velX = -4; Game.player.fling(4, -4, true); }
                    damageAccum += touchDamage[Game.difficulty] >> 1; hitCooldown = 7;
                } else if (checkHit()) { velY = -8; animState = 6; }
                // move(false) skips the wall test, so this object can swing through terrain.
                sprites[state].setFrame(animState); move(false);
                break;

            case 7: // Bounces the player upward
                animTick++; if (animTick >= 8) { animTick = 0; moveToNearestWaypoint(); }
                state = 0; probeX = Game.player.getPosX(); probeY = Game.player.getPosY();
                // A bounce needs the player within 10 px horizontally and with its feet 1 to 17 px
                // above this object's y.
                if (Math.abs(probeX - posX) < 10) {
                    if (probeY < posY && probeY > posY - 18) {
                        if (Game.bonusStage) {
                            // In the bonus stage, bouncing twice in a row on the same pad ends the
                            // streak, keeping the best in bestStreak, and a different pad extends
                            // it.
                            if (index == Game.lastBounceIndex) {
                                if (Game.startX > Game.bestStreak) Game.bestStreak = Game.startX;
                                Game.startX = 0; Game.lastBounceIndex = 0;
                            } else { Game.lastBounceIndex = index; Game.startX++; }
                        }
                        // With two free rows above, launch speeds grow with repeated bounces: -11,
                        // -13, -15, -17, then -19 onwards, because upCount caps at 8; otherwise
                        // the player only gets a small sideways hop.
                        if (!isBlocked(0, -1) && !isBlocked(0, -2)) {
                            Game.player.fling(0, -(11 + upCount), false);
                            hitTotal++; upCount += 2; if (upCount > 8) upCount = 8;
                        } else { if (Game.player.getFacing() == 1) Game.player.fling(-3, -3, false); else Game.player.fling(3, -3, false); }
                    } else if (probeY == posY && !Game.bonusStage) { if (velX == 0) { if (probeX < posX) velX = 8; else velX = -8; } }
                }
                move(true); fall();
                break;

            case 8: // Pops out beside its home point
                state = 0; animTick++; if (animTick >= 8) { animTick = 0; moveToNearestWaypoint(); }
                // After 41 ticks it pops out on the player's side of homeX + 12, facing away from
                // its home, which a projectile hit extends to 73 ticks by setting -32.
                wakeTicks++;
                if (wakeTicks > 40) {
                    wakeTicks = 0; popTimer = 0;
                    if (Game.player.getPosX() < homeX + 12) { posX = homeX - 8; facing = 1; popFrame = 4; }
                    else { posX = homeX + 32; facing = 0; popFrame = 0; }
                }
                if (popTimer > -1) {
                    popTimer++;
                    // Frames change every third tick. Facing 0 runs frames 0 to 4 and facing 1
                    // runs 4 down to 0, and stepping past either end hides it and resets the frame
                    // for the next pop.
                    if (popTimer > 2) {
                        posY = homeY + 15;
                        if (popFrame > 4) { popTimer = -1; popFrame = 0; sprites[state].setFrame(popFrame); }
                        else if (popFrame < 0) { popTimer = -1; popFrame = 4; sprites[state].setFrame(popFrame); }
                        else {
                            popTimer = 0;
                            if (facing == 0) sprites[state].setFrame(popFrame++);
                            else sprites[state].setFrame(popFrame--);
                        }
                    }
                    // While out, touching the player pushes it 5 px a tick away from homeX + 12,
                    // turns it the same way and starts a 15-tick cooldown.
                    if (popTimer > -1 && checkStrike()) {
                        if (Game.player.getPosX() < homeX + 12) { Game.player.fling(-5, -2, true); Game.player.setFacing(1); }
                        else { Game.player.fling(5, -2, true); Game.player.setFacing(0); }
                    }
                }
                // A projectile within 16 px of home on both axes is cancelled, hides the object
                // and sparkles above it.
                if (Math.abs(homeX - swingX) < 16 && Math.abs(homeY - swingY) < 16) {
                    swinging = false; swingVelX = 0; swingVelY = 0; swingX = 0; swingY = 0;
                    wakeTicks = -32; popTimer = -1;
                    Game.particles.emitSparkle(homeX + 12, posY - 15);
                    Game.particles.emitSparkle(homeX + 12 - 4, posY - 25);
                    Game.particles.emitSparkle(homeX + 12 + 4, posY - 25);
                }
                break;
        }
    }

    public final void render(Graphics graphics, int offsetX, int offsetY)
    {
        // Collected pickups and hidden mode 8 objects draw nothing.
        if ((mode == 3 || mode == 4) && collected[currentWaypoint]) return;
        if (mode == 8 && popTimer == -1) return;

        // The flash ring is drawn during the player's render and steps to the next colour on every
        // second call, turning off after the last one.
        if (flashing && mode == 0) {
            screenX = flashX - Game.offsetX; screenY = flashY - Game.offsetY;
            flashSize = flashRadius - (flashIndex << 2);
            graphics.setColor(flashColors[flashIndex]);
            graphics.drawArc(screenX - flashSize, screenY - flashSize, flashSize << 1, flashSize << 1, 0, 359);
            flashToggle = !flashToggle;
            if (flashToggle) { flashIndex++; if (flashIndex >= flashColors.length) { flashing = false; flashIndex = 0; } }
        }

        screenX = posX - Game.offsetX; screenY = posY - Game.offsetY;

        // Mode 6 draws a white line from 8 px above its body to 8 px above its home point.
        if (mode == 6) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(screenX, screenY - 8, homeX - Game.offsetX, homeY - Game.offsetY - 8);
        } else if (mode == 1 && Game.officeStage && state == 3) {
            sprites[1].setPosition(screenX, screenY); sprites[1].setDrawMode(facing); sprites[1].paint(graphics);
        }

        if (mode == 2 && state == 2) {
            sprites[chosenSprite].setPosition(screenX, screenY); sprites[chosenSprite].setDrawMode(facing); sprites[chosenSprite].paint(graphics);
        } else if (state == 7) {
            sprites[3].setPosition(screenX, screenY); sprites[3].setDrawMode(facing); sprites[3].paint(graphics);
        } else if (state == 8) {
            sprites[4].setPosition(screenX, screenY); sprites[4].setDrawMode(facing); sprites[4].paint(graphics);
        } else {
            sprites[state].setPosition(screenX, screenY); sprites[state].setDrawMode(facing); sprites[state].paint(graphics);
        }

        if (swinging && mode == 0) {
            // The colour has no blue and is picked at random each frame, so the trail flickers.
            graphics.setColor(127 + Game.randomInt(128), Game.randomInt(255), 0);
            for (int trail = 0; trail < trailX.length; trail++) {
                screenX = trailX[trail] - Game.offsetX; screenY = trailY[trail] - Game.offsetY;
                // Trail dots shrink from 5 px to 2 px with age, and the head is drawn 6 px wide.
                graphics.fillArc(screenX - 3, screenY - 3, 5 - trail, 5 - trail, 0, 360);
            }
            screenX = swingX - Game.offsetX; screenY = swingY - Game.offsetY;
            graphics.fillArc(screenX - 3, screenY - 3, 6, 6, 0, 360);
        }
    }

    public final boolean isActive() { return active; }
    public final int getPosX() { return posX; }
    public final int getPosY() { return posY; }
    public final int getIndex() { return index; }
    public final int getFacing() { return facing; }
    public final void setFacing(int newFacing) { facing = newFacing; }

    /**
     * Other actors call this on Game.player: the velocity is consumed by the velocity step in
     * update, stuck stops the falling drift, and withCooldown also blocks input for 15 ticks.
     */
    public final void fling(int vx, int vy, boolean withCooldown)
    {
        velX = vx; velY = vy; stuck = true;
        if (withCooldown) hitCooldown = 15;
    }

    /**
     * Converts the feet position to a cell: (x * 2731) >> 16 maps 100 to 4 and 48 to 2. Cell
     * values at or below 0, or at or above lowerLayerLimit, are open, and a cellFlags value of 0
     * or less makes the whole cell solid; otherwise isOccluded tests the point's offset within the
     * cell. Any exception, such as an index beyond the level array, counts as open.
     */
    public final boolean isBlocked(int dx, int dy)
    {
        try {
            if (facing == 1) tileX = (posX * 2731) >> 16;
            else tileX = (posX * 2731) >> 16;
            tileX += dx;
            tileY = (posY * 2731) >> 16;
            tileY += dy;
            tileIndex = Game.levelData[tileX][tileY];
            if (tileIndex <= 0 || tileIndex >= Game.tileView.lowerLayerLimit) return false;
            if (Game.tileView.cellFlags[tileIndex] <= 0) return true;
            return Game.tileView.isOccluded(posX - tileX * Game.tileSize, (tileY * Game.tileSize) - posY, tileIndex);
        } catch (Exception ex) { return false; }
    }

    /**
     * Same test as isBlocked, but the column comes from a point 5 px ahead of posX in the facing
     * direction.
     */
    public final boolean isBlockedWide(int dx, int dy)
    {
        try {
            if (facing == 1) tileX = ((posX - 5) * 2731) >> 16;
            else tileX = ((posX + 5) * 2731) >> 16;
            tileX += dx;
            tileY = (posY * 2731) >> 16;
            tileY += dy;
            tileIndex = Game.levelData[tileX][tileY];
            if (tileIndex <= 0 || tileIndex >= Game.tileView.lowerLayerLimit) return false;
            if (Game.tileView.cellFlags[tileIndex] <= 0) return true;
            return Game.tileView.isOccluded(posX - tileX * Game.tileSize, (tileY * Game.tileSize) - posY, tileIndex);
        } catch (Exception ex) { return false; }
    }

    /**
     * Tests an arbitrary pixel, such as the projectile's head, with no cell offsets.
     */
    public final boolean isBlockedAt(int px, int py)
    {
        try {
            if (facing == 1) tileX = (px * 2731) >> 16;
            else tileX = (px * 2731) >> 16;
            tileY = (py * 2731) >> 16;
            tileIndex = Game.levelData[tileX][tileY];
            if (tileIndex <= 0 || tileIndex >= Game.tileView.lowerLayerLimit) return false;
            if (Game.tileView.cellFlags[tileIndex] <= 0) return true;
            return Game.tileView.isOccluded(px - tileX * Game.tileSize, (tileY * Game.tileSize) - py, tileIndex);
        } catch (Exception ex) { return false; }
    }

    /**
     * Gravity for the non-player modes: on ground it snaps up out of solid pixels, and in the air
     * it drops 4 px a tick (1 px probe plus 3).
     */
    private final void fall()
    {
        posY++;
        if (isBlocked(0, 0)) { posY--; while (isBlocked(0, 0)) posY--; }
        else posY += 3;
    }

    /**
     * On a wall hit with checkBlock, the step is undone and the reversed velocity applied, so the
     * object bounces within the same tick; each velocity then decays by 1 toward 0.
     */
    private final void move(boolean checkBlock)
    {
        if (velX == 0 && velY == 0) return;
        posX += velX; posY += velY;
        if (checkBlock && isBlocked(0, 0)) { posX -= velX; velX = -velX; posX += velX; }
        if (velX < 0) velX++; else if (velX > 0) velX--;
        if (velY < 0) velY++; else if (velY > 0) velY--;
    }

    /**
     * Tests the projectile head against this actor's sprite in screen coordinates, and a hit
     * clears swinging, so actors updated later in the tick see no swing.
     */
    private final boolean checkHit()
    {
        if (swinging) {
            hitResult = sprites[state].containsPoint(swingX - Game.offsetX, swingY - Game.offsetY, false);
            if (hitResult) { swinging = false; swingVelX = 0; swingVelY = 0; }
            return hitResult;
        }
        return false;
    }

    private final boolean checkGrab()
    {
        // The probe is 3 px above the player's feet, and the sprite is repositioned first so the
        // test uses this tick's position.
        probeX = Game.player.getPosX() - Game.offsetX;
        probeY = Game.player.getPosY() - Game.offsetY;
        sprites[state].setPosition(posX - Game.offsetX, posY - Game.offsetY);
        hitResult = sprites[state].containsPoint(probeX, probeY - 3, false);
        if (hitResult) {
            // A grab gives the player a 15-tick cooldown and starts a flash ring halfway between
            // points 20 px above each: player at (100, 200) and enemy at (140, 200) centre it at
            // (120, 180).
            hitCooldown = 15;
            Game.particles.emitExplosion(Game.player.getPosX(), Game.player.getPosY() - 10, 0, -8);
            flashing = true; flashIndex = 0;
            probeX = Game.player.getPosX(); probeY = Game.player.getPosY() - 20;
            flashX = probeX + ((posX - probeX) >> 1);
            flashY = probeY + ((posY - 20 - probeY) >> 1);
        }
        return hitResult;
    }

    /**
     * Same overlap test as checkGrab, with no side effects.
     */
    private final boolean checkTouch()
    {
        probeX = Game.player.getPosX() - Game.offsetX;
        probeY = Game.player.getPosY() - Game.offsetY;
        sprites[state].setPosition(posX - Game.offsetX, posY - Game.offsetY);
        hitResult = sprites[state].containsPoint(probeX, probeY - 3, false);
        return hitResult;
    }

    private final boolean checkStrike()
    {
        // Tests a 10 by 30 px box covering x - 5 to x + 5 and from 30 px above the player's feet
        // down to them.
        probeX = Game.player.getPosX() - Game.offsetX - 5;
        probeY = Game.player.getPosY() - Game.offsetY - 30;
        sprites[state].setPosition(posX - Game.offsetX, posY - Game.offsetY);
        hitResult = sprites[state].overlapsHitbox(probeX, probeY, probeX + 10, probeY + 30);
        return hitResult;
    }

    public final void setWaypoints(int[][] newWaypoints)
    {
        // Copies only the first two values of each entry, so later changes to the caller's arrays
        // do not move the waypoints.
        waypoints = new int[newWaypoints.length][2];
        for (int i = 0; i < newWaypoints.length; i++) {
            waypoints[i][0] = newWaypoints[i][0];
            waypoints[i][1] = newWaypoints[i][1];
        }
        // collected is created only here, sized to the list, so mode must already be set.
        if (mode == 3 || mode == 4)
            collected = new boolean[newWaypoints.length];
        // Places the object at once, so a pickup has a valid currentWaypoint before its first
        // update.
        moveToNearestWaypoint();
    }

    public final void moveToNearestWaypoint()
    {
        int bestDist = 999999;
        int bestIdx = 0;
        int dist;
        try {
            // An empty list returns without moving and leaves currentWaypoint unchanged.
            if (waypoints.length <= 0) return;
            for (int i = 0; i < waypoints.length; i++) {
                // Picks the smallest Manhattan distance to Game.player, and ties keep the
                // earlier index. Modes 3 and 4 skip collected entries; if all are collected, bestIdx
                // stays 0.
                if ((dist = Math.abs(waypoints[i][0] - Game.player.getPosX()) + Math.abs(waypoints[i][1] - Game.player.getPosY())) < bestDist) {
                    if (mode == 3 || mode == 4) {
                        if (!collected[i]) { bestDist = dist; bestIdx = i; }
                    } else { bestDist = dist; bestIdx = i; }
                }
            }
            // Staying put when the nearest waypoint is unchanged avoids a sparkle every 8 ticks.
            if (bestIdx == currentWaypoint) return;
            // When every rune spot is collected bestIdx falls back to 0, and this stops mode 3
            // moving onto it.
            if (mode == 3 && collected[bestIdx]) return;

            // A bouncing pad kicked off its spot writes its current position back into the
            // waypoint it leaves.
            if (mode == 7 && currentWaypoint > -1) {
                waypoints[currentWaypoint][0] = posX; waypoints[currentWaypoint][1] = posY;
            }
            posX = waypoints[bestIdx][0]; posY = waypoints[bestIdx][1];
            homeX = posX; homeY = posY;
            Game.particles.emitSparkle(posX, posY);
            currentWaypoint = bestIdx;
            if (mode == 3 || mode == 4) {
                // Pickups publish their location to Game.pickupX and Game.pickupY.
                Game.pickupX = posX; Game.pickupY = posY;
            }
        } catch (Exception ex) { }
    }

    public final void setMode(int newState)
    {
        mode = newState;
        // Modes 0 and 1 reach the shared walkSpeed 3 and timer reset below. Mode 2 walks at 4,
        // mode 6 resets animState, and other modes keep their speeds as they are.
        switch (mode) {
            case 0: runSpeed = 5; hitTotal = 0; upCount = 0; break;
            case 1: break;
            case 2: walkSpeed = 4; started = false; return;
            case 6: animState = 0;
            default: return;
        }
        walkSpeed = 3; timer = 0;
    }
}
