/**
 * The type of Game.uiCursor, which nothing reads.
 */
public final class Cursor {
}
