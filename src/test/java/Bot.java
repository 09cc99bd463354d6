import java.util.ArrayDeque;

/**
 * Walks the player to a point by holding the arrow keys: each frame it plans a route over the
 * stage's tiles by the moves the player has (a step left or right, climbing one or two tiles,
 * falling) and holds the key of the route's first step.
 */
final class Bot {
    static int held = 0;

    static boolean solid(int c, int r) {
        if (c < 0 || r < 0 || c >= 256 || r >= 64) return false;
        int t = Game.levelData[c][r];
        return t > 0 && t < Game.tileView.lowerLayerLimit;
    }

    /** The first step (-1 or 1) of a route from (c, f) to column tc standing with feet in row tf, or 0. */
    static int firstStep(int c, int f, int tc, int tf) {
        int[][] from = new int[256][64];
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[] { c, f, 0 });
        from[c][f] = 9;
        while (!todo.isEmpty()) {
            int[] p = todo.poll();
            if (p[0] == tc && p[1] == tf) return p[2];
            for (int d = -1; d <= 1; d += 2) {
                int n = p[0] + d, m = p[1];
                if (n < 0 || n >= 256) continue;
                if (solid(n, m)) {
                    if (!solid(n, m - 1)) m--;
                    else if (!solid(n, m - 2)) m -= 2;
                    else continue;
                } else {
                    while (m < 63 && !solid(n, m + 1)) m++;
                    if (m >= 63) continue;
                }
                if (m < 0 || from[n][m] != 0) continue;
                from[n][m] = 9;
                todo.add(new int[] { n, m, p[2] == 0 ? d : p[2] });
            }
        }
        return 0;
    }

    static void key(int direction) {
        int want = direction < 0 ? GameRun.code(GameRun.LEFT) : direction > 0 ? GameRun.code(GameRun.RIGHT) : 0;
        if (want == held) return;
        if (held != 0) GameRun.release(held);
        if (want != 0) GameRun.hold(want);
        held = want;
    }

    /** Runs frames until the player stands within 4 pixels of x on the floor whose top is y, or stop() holds. */
    static boolean walkTo(int x, int y, java.util.function.BooleanSupplier stop, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (stop.getAsBoolean()) { key(0); return true; }
            Mole p = Game.player;
            if (p.state == 3 && Mole.descending && Mole.climbStage > 0 && Mole.climbStage < 4) {
                // hanging from a ledge: drop back down
                key(0);
                GameRun.tapAction(GameRun.DOWN);
                continue;
            }
            // a walking probe past an edge is about to fall: keep the key
            if ((p.state == 0 || p.state == 1 || p.state == 5) && solid(p.posX / 24, p.posY / 24 + 1)) {
                int c = p.posX / 24, f = p.posY / 24;
                if (c == x / 24 && f == y / 24 - 1) key(Math.abs(p.posX - x) <= 4 ? 0 : x - p.posX);
                else key(firstStep(c, f, x / 24, y / 24 - 1));
            }
            GameRun.frames(1);
        }
        key(0);
        return stop.getAsBoolean();
    }
}
