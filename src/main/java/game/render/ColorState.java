package game.render;

/**
 * The 2-D affine transform of Transform2D in 16.16 fixed point: x' = scaleX * x + skewY * y +
 * translateX, y' = skewX * x + scaleY * y + translateY. A new one is the identity.
 */
public final class ColorState {
    public int scaleX = 65536;
    public int skewY;
    public int translateX;
    public int skewX;
    public int scaleY = 65536;
    public int translateY;

    /**
     * Rotates the x axis onto the unit direction (cos, sin) and scales by (sx, sy).
     */
    public final void set(int cos, int sin, int sx, int sy) {
        scaleX = (int) ((long) cos * sx >> 16);
        skewX = (int) ((long) sin * sx >> 16);
        skewY = (int) (-(long) sin * sy >> 16);
        scaleY = (int) ((long) cos * sy >> 16);
    }

    /**
     * TransformSprite's form: its sinAngle is the x axis's x part (1.0 and 0 are the plain axis, as
     * SpriteBatch and Projectile read them), so the pair goes to set in the same order.
     */
    public final void setMatrix(int sin, int cos, int sx, int sy) {
        set(sin, cos, sx, sy);
    }
}
