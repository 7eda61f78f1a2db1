package game.render;

/**
 * A 4x4 matrix in 16.16 fixed point, row by row (m03, m13, m23 hold the translation). A new one is
 * the identity.
 */
public final class Matrix4 {
    public int m00 = 65536, m01, m02, m03;
    public int m10, m11 = 65536, m12, m13;
    public int m20, m21, m22 = 65536, m23;
    public int m30, m31, m32, m33 = 65536;
}
