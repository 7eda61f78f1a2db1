package game.render;

/**
 * A 2-D affine transform in floats: x' = m00 * x + m01 * y + m02, y' = m10 * x + m11 * y + m12.
 * A new one is the identity.
 */
public final class Transform2D {
    public static final Transform2D identity = new Transform2D();
    public float m00 = 1.0f;
    public float m01;
    public float m02;
    public float m10;
    public float m11 = 1.0f;
    public float m12;

    /**
     * Scales the axes without rotation; the translation is kept.
     */
    public final void setScale(float scaleX, float scaleY) {
        m00 = scaleX;
        m01 = 0.0f;
        m10 = 0.0f;
        m11 = scaleY;
    }
}
