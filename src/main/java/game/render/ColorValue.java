/*
 * Builds and combines 4x4 float transforms in place. A caller starts from setIdentity, applies
 * rotateZ, scale and translate, combines matrices with multiply, then flattens the result with
 * toColumns for upload. Every method writes into the receiver and allocates nothing.
 */
package game.render;

/**
 * A 4x4 float matrix, row by row: m03, m13 and m23 hold the translation. A new one is the
 * identity. rotateZ, scale and translate multiply on the right, so they act on the local axes.
 */
public final class ColorValue {
    public static final ColorValue IDENTITY = new ColorValue();
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public ColorValue() {
        setIdentity();
    }

    public final void setIdentity() {
        m00 = m11 = m22 = m33 = 1.0f;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = m30 = m31 = m32 = 0.0f;
    }

    /**
     * Each row (r0, r1) becomes (r0·c + r1·s, r1·c − r0·s), the product with a z rotation. For
     * example, π/2 gives c = 0 and s = 1, so m00 takes the old m01 and m01 takes −m00. a0 and a1
     * hold the old pair because m00 is overwritten before m01 is computed.
     */
    public final void rotateZ(float radians) {
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float a0 = m00, a1 = m01;
        m00 = a0 * c + a1 * s;
        m01 = a1 * c - a0 * s;
        a0 = m10;
        a1 = m11;
        m10 = a0 * c + a1 * s;
        m11 = a1 * c - a0 * s;
        a0 = m20;
        a1 = m21;
        m20 = a0 * c + a1 * s;
        m21 = a1 * c - a0 * s;
        a0 = m30;
        a1 = m31;
        m30 = a0 * c + a1 * s;
        m31 = a1 * c - a0 * s;
    }

    /**
     * Scales columns 0 to 2 by x, y and z; the translation column is left alone.
     */
    public final void scale(float x, float y, float z) {
        m00 *= x;
        m10 *= x;
        m20 *= x;
        m30 *= x;
        m01 *= y;
        m11 *= y;
        m21 *= y;
        m31 *= y;
        m02 *= z;
        m12 *= z;
        m22 *= z;
        m32 *= z;
    }

    /**
     * Adds the matrix applied to (x, y, 0) to the translation column, so the offset follows the
     * current axes. For example, after scale(2, 2, 1), translate(3, 0) raises m03 by 6.
     */
    public final void translate(float x, float y) {
        m03 += m00 * x + m01 * y;
        m13 += m10 * x + m11 * y;
        m23 += m20 * x + m21 * y;
        m33 += m30 * x + m31 * y;
    }

    /**
     * Sets this to a times b. Either may be this.
     */
    public final void multiply(ColorValue a, ColorValue b) {
        // All sixteen products go to locals before any field is written; writing in place would
        // feed updated entries into later sums when a or b is this.
        float r00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 + a.m03 * b.m30;
        float r01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 + a.m03 * b.m31;
        float r02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 + a.m03 * b.m32;
        float r03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03 * b.m33;
        float r10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 + a.m13 * b.m30;
        float r11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 + a.m13 * b.m31;
        float r12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 + a.m13 * b.m32;
        float r13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13 * b.m33;
        float r20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 + a.m23 * b.m30;
        float r21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 + a.m23 * b.m31;
        float r22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 + a.m23 * b.m32;
        float r23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23 * b.m33;
        float r30 = a.m30 * b.m00 + a.m31 * b.m10 + a.m32 * b.m20 + a.m33 * b.m30;
        float r31 = a.m30 * b.m01 + a.m31 * b.m11 + a.m32 * b.m21 + a.m33 * b.m31;
        float r32 = a.m30 * b.m02 + a.m31 * b.m12 + a.m32 * b.m22 + a.m33 * b.m32;
        float r33 = a.m30 * b.m03 + a.m31 * b.m13 + a.m32 * b.m23 + a.m33 * b.m33;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
        m30 = r30; m31 = r31; m32 = r32; m33 = r33;
    }

    /**
     * Writes the matrix column by column, as glUniformMatrix4fv takes it.
     */
    public final void toColumns(float[] out) {
        // out needs at least 16 floats; the translation ends at indices 12 to 14.
        out[0] = m00; out[1] = m10; out[2] = m20; out[3] = m30;
        out[4] = m01; out[5] = m11; out[6] = m21; out[7] = m31;
        out[8] = m02; out[9] = m12; out[10] = m22; out[11] = m32;
        out[12] = m03; out[13] = m13; out[14] = m23; out[15] = m33;
    }
}
