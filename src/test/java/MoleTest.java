/*
 * Tests Mole, the class behind both the player and the stage objects, on tile layouts drawn into
 * the cleared Game.levelData. solid() fills a block of cells with tile 1, player() spawns the
 * player with id 828758 and points the camera at it, keys() sets Game's key flags, and tick()
 * moves every object and then the camera one frame. Tiles are 24 pixels, so on a floor in row 10 a
 * standing player's posY is 239. Mole's static flags are shared by every Mole and survive between
 * tests, so each test resets them.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The player's and the objects' rules, on small tile layouts built here. */
public class MoleTest {
    Mole player;

    @Before
    public void emptyStage() throws Exception {
        GameRun.toMenu();
        for (short[] column : Game.levelData) java.util.Arrays.fill(column, (short) 0);
        Game.effectPool.clear();
        Game.triggers.clear();
        Game.spellcastStage = false;
        Game.difficulty = 0;
        Game.timeLeft = 240;
        Game.triggerCode = -1;
        Mole.swinging = false;
        Mole.stuck = false;
        Mole.hitCooldown = 0;
        Mole.damageAccum = 0;
        Mole.firstHit = true;
        Mole.tapPending = false;
        keys(false, false, false, false, false);
    }

    static void solid(int c0, int c1, int r0, int r1) {
        for (int c = c0; c <= c1; c++) for (int r = r0; r <= r1; r++) Game.levelData[c][r] = 1;
    }

    Mole spawn(int type, int x, int y, int id) {
        // Spawns the object through the pool and looks it up again by id.
        Game.effectPool.spawn(type, x, y, id, 0, 0);
        return Game.effectPool.findById(id);
    }

    void player(int x, int y) {
        player = spawn(0, x, y, 828758);
        Game.player = player;
        Game.cameraScroller.followSprite(828758);
        Game.cameraScroller.setBounds(1, 1, 3072, 1536);
        // Three ticks let the player settle on the floor. tapPending is then cleared so the test's
        // first key press is not paired with an earlier tap.
        tick(3);
        Mole.tapPending = false;
    }

    static void keys(boolean left, boolean right, boolean jump, boolean down, boolean fire) {
        Game.leftKey = left;
        Game.rightKey = right;
        Game.upKey = jump;
        Game.downKey = down;
        Game.fireKey = fire;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Game.effectPool.updateAll();
            Game.cameraScroller.update();
        }
    }

    @Test
    public void walksThreePixelsATickAndRunsFiveAfterAQuickSecondTap() {
        solid(0, 60, 10, 10);
        player(240, 239);
        assertEquals(1, player.state);
        keys(false, true, false, false, false);
        // Two ticks get the player moving, and one more measures the walking speed of 3 pixels;
        // facing 0 follows the right key.
        tick(2);
        int x = player.getPosX();
        tick(1);
        assertEquals(3, player.getPosX() - x);
        assertEquals(0, player.getFacing());
        keys(false, false, false, false, false);
        tick(2);
        // Releasing the key and pressing right again soon after counts as a quick second tap,
        // which gives state 5 and 5 pixels a tick.
        keys(false, true, false, false, false);
        tick(3);
        assertEquals(5, player.state);
        x = player.getPosX();
        tick(1);
        assertEquals(5, player.getPosX() - x);
        keys(false, false, false, false, false);
        tick(2);
        // Moving lastTapTime 1000 back makes the next press a slow tap, so the player only walks
        // (state 0).
        Mole.lastTapTime -= 1000;
        keys(false, true, false, false, false);
        tick(3);
        assertEquals("a slow second tap walks", 0, player.state);
    }

    @Test
    public void jumpFollowsTheDiveTableThenFalls() {
        solid(0, 60, 10, 10);
        player(240, 239);
        keys(false, false, true, false, false);
        tick(2);
        keys(false, false, false, false, false);
        // Two ticks after the jump the state is 2, x has moved 7 pixels and y has risen 5. Seven
        // more ticks put x 61 pixels from the start, and ten more bring the feet back to 239.
        assertEquals(2, player.state);
        assertEquals(247, player.getPosX());
        assertEquals(234, player.getPosY());
        tick(7);
        assertEquals(240 + 61, player.getPosX());
        tick(10);
        assertEquals("back on the floor", 239, player.getPosY());
    }

    void climbInto(int height) {
        solid(0, 60, 10, 10);
        // Builds a wall from column 12 to 30, of the given height, standing on the floor, then
        // holds right for 40 ticks.
        solid(12, 30, 10 - height, 9);
        player(240, 239);
        keys(false, true, false, false, false);
        tick(40);
    }

    @Test
    public void climbsOneOrTwoTilesButNotThree() throws Exception {
        climbInto(1);
        // Over a one-tile wall the feet end at 215 (239 - 24), over two tiles at 191 (239 - 48). A
        // three-tile wall stops the player left of x 288 at 239.
        assertEquals(215, player.getPosY());
        assertTrue(player.getPosX() > 12 * 24);
        // emptyStage is called by hand to reset everything between the three layouts in one test.
        emptyStage();
        climbInto(2);
        assertEquals(191, player.getPosY());
        assertTrue(player.getPosX() > 12 * 24);
        emptyStage();
        climbInto(3);
        assertEquals(239, player.getPosY());
        assertTrue(player.getPosX() < 12 * 24);
    }

    @Test
    public void climbsDownAndHangsThenClimbsBackOrDrops() {
        // A ledge over columns 0 to 10 in row 10 with a floor below in row 12. After a one-tick
        // left press the player faces 1. DOWN then leaves the player hanging, in state 3 with
        // descending set, and a jump climbs back to 239. Two more DOWN presses drop the player to
        // the lower floor at 24 * 12 - 1 = 287.
        solid(0, 10, 10, 10);
        solid(0, 40, 12, 12);
        player(250, 239);
        keys(true, false, false, false, false);
        tick(1);
        keys(false, false, false, false, false);
        tick(2);
        assertEquals(1, player.getFacing());
        keys(false, false, false, true, false);
        tick(1);
        keys(false, false, false, false, false);
        tick(20);
        assertEquals("hanging", 3, player.state);
        assertTrue(Mole.descending);
        keys(false, false, true, false, false);
        tick(1);
        keys(false, false, false, false, false);
        tick(20);
        assertEquals("climbed back", 239, player.getPosY());
        keys(false, false, false, true, false);
        tick(1);
        keys(false, false, false, false, false);
        tick(20);
        keys(false, false, false, true, false);
        tick(1);
        keys(false, false, false, false, false);
        tick(20);
        assertEquals("dropped to the floor below", 287, player.getPosY());
    }

    /**
     * Puts a ledge over columns 0 to 10 in row 5 and a floor the given number of rows lower. It
     * walks right off the ledge and reports whether state 7 was seen in 80 ticks, and the feet
     * must end at 24 * (5 + rows) - 1.
     */
    boolean hardLandingAfterDropOf(int rows) {
        solid(0, 10, 5, 5);
        solid(0, 60, 5 + rows, 5 + rows);
        player(230, 119);
        keys(false, true, false, false, false);
        boolean hard = false;
        for (int i = 0; i < 80; i++) {
            tick(1);
            hard |= player.state == 7;
        }
        assertEquals(24 * (5 + rows) - 1, player.getPosY());
        return hard;
    }

    @Test
    public void aSwingPointIsTestedAtItsOwnSpotInAPartlySolidTile() {
        solid(0, 60, 10, 10);
        player(240, 239);
        // Tile 5 gets cellFlags 1 and pairFlags row 1 of (0, -12). A point 18 pixels down the cell
        // is blocked and one 6 pixels down is not, so isBlockedAt tests the point's own spot in
        // the tile.
        Game.levelData[20][5] = 5;
        Game.tileView.cellFlags[5] = 1;
        Game.tileView.pairFlags[1][0] = 0;
        Game.tileView.pairFlags[1][1] = -12;
        assertTrue("the solid lower half", player.isBlockedAt(20 * 24 + 5, 5 * 24 + 18));
        assertFalse("the open upper half", player.isBlockedAt(20 * 24 + 5, 5 * 24 + 6));
    }

    @Test
    public void thePlayerHoldsStillWhilePausedAndWalksAgainAfter() {
        solid(0, 60, 10, 10);
        player(240, 239);
        // While Game.spellcastStage is set, the player is in state 6 and stays at x 240 even with
        // right held.
        Game.spellcastStage = true;
        keys(false, true, false, false, false);
        tick(3);
        assertEquals(6, player.state);
        assertEquals(240, player.getPosX());
        Game.spellcastStage = false;
        tick(4);
        assertTrue(player.getPosX() > 240);
    }

    @Test
    public void aLongFallEndsInAHardLandingAShortOneDoesNot() throws Exception {
        assertTrue(hardLandingAfterDropOf(10));
        emptyStage();
        assertFalse(hardLandingAfterDropOf(2));
    }

    @Test
    public void aSpellCostsMagicByDifficultyAndKnocksAnEnemyBack() {
        solid(0, 60, 10, 10);
        player(240, 239);
        // On difficulty 2, one fire press takes spellCost[2] from health and sets swinging. With
        // health exactly spellCost[2], the next press casts nothing, so a cast needs more health
        // than it costs.
        Game.difficulty = 2;
        keys(false, false, false, false, true);
        tick(1);
        keys(false, false, false, false, false);
        assertEquals(100 - Mole.spellCost[2], player.health);
        assertTrue(Mole.swinging);
        Mole.swinging = false;
        player.health = Mole.spellCost[2];
        keys(false, false, false, false, true);
        tick(1);
        keys(false, false, false, false, false);
        assertFalse("no magic left for it", Mole.swinging);
        player.health = 100;
        // An enemy of type 3 stands on the floor at x 300. After a cast it reaches state 3 within
        // 10 ticks, and swinging ends.
        Mole enemy = spawn(3, 300, 239, 5);
        tick(1);
        keys(false, false, false, false, true);
        tick(1);
        keys(false, false, false, false, false);
        for (int i = 0; i < 10 && enemy.state != 3; i++) tick(1);
        assertEquals(3, enemy.state);
        assertFalse(Mole.swinging);
    }

    @Test
    public void anEnemyGrabCostsMagicFlingsThePlayerAndStunsTheEnemy() {
        solid(0, 60, 10, 10);
        player(240, 239);
        // An enemy on the player's spot: within two ticks it takes touchDamage[0] from health,
        // gets stunTicks of 49 and starts hitCooldown. While stunned it takes nothing more over
        // the next 30 ticks.
        Mole enemy = spawn(3, 240, 239, 5);
        tick(2);
        assertEquals(100 - Mole.touchDamage[0], player.health);
        assertEquals(49, enemy.stunTicks);
        assertTrue(Mole.hitCooldown > 0);
        tick(30);
        assertEquals("stunned: no second grab", 100 - Mole.touchDamage[0], player.health);
    }

    @Test
    public void withNoMagicLeftThePlayerFallsAndRespawnsAtHome() {
        solid(0, 60, 10, 10);
        player(240, 239);
        // After a respawn, timeLeft is reset to startX, 123 here.
        Game.startX = 123;
        keys(false, true, false, false, false);
        tick(10);
        keys(false, false, false, false, false);
        // A damageAccum of 200 empties health on the next tick. The camera switches to a target
        // while the player is down. Within 100 ticks the player is back at the spawn x of 240 with
        // 100 health, and the camera is following again.
        Mole.damageAccum = 200;
        tick(1);
        assertEquals(0, player.health);
        assertTrue("the camera glides to the body", Game.cameraScroller.useTarget);
        for (int i = 0; i < 100 && player.health == 0; i++) tick(1);
        assertEquals(100, player.health);
        assertEquals(240, player.getPosX());
        assertEquals(123, Game.timeLeft);
        assertFalse("and follows the player again", Game.cameraScroller.useTarget);
    }
}
