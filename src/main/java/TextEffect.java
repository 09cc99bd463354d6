/**
 * The type of Game.textEffect, which nothing reads.
 */
public final class TextEffect {
}
