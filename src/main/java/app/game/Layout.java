package app.game;

/**
 * The launch frame Entity.computeFrame leaves in Emitter.POOL for the projectile being attached,
 * all 16.16: position (left, top), unit direction (right, bottom), power (paddingX), the emitter
 * sprite's y scale (paddingY) and the source actor's scale (gap).
 */
public final class Layout {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int paddingX;
    public int paddingY;
    public int gap;
}
