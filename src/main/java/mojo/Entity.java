package mojo;

import android.opengl.GLES20;

import game.render.ColorValue;
import game.render.Transform2D;

/**
 * A shader program with its variants: programs[i] is loaded by name from programNames[i] when
 * first selected. applyUniforms uploads the shared uniforms of ShaderState and GameRegistry into
 * uniformLocations slots 0 (projection times view), 1 (transform), 2 (colour), 4 (colour matrix)
 * and 5 (texture matrix); subclasses add their own slots.
 */
public class Entity {
    private static final float[] scratch = new float[16];
    private static final ColorValue viewProjection = new ColorValue();
    public Motion program;
    public Motion[] programs;
    public String[] programNames;
    public int dirtyFlags;

    public final Motion selectProgram(int variant) {
        Motion motion = programs[variant];
        if (motion == null) {
            motion = programs[variant] = Motion.load(programNames[variant]);
        }
        return motion;
    }

    /**
     * Called after the program is made current: a fresh program has no uniform values yet.
     */
    public void onBind() {
        dirtyFlags |= 0x2000007;
    }

    public void applyUniforms(int flags) {
        int[] loc = program.uniformLocations;
        float[] m = scratch;
        if ((flags & 1) != 0) {
            if (loc[0] != -1) {
                viewProjection.multiply(ShaderState.projection, ShaderState.current);
                viewProjection.toColumns(m);
                GLES20.glUniformMatrix4fv(loc[0], 1, false, m, 0);
            }
            Transform2D t = ShaderState.currentTextureMatrix;
            if (loc[5] != -1) {
                uploadTransform(loc[5], t);
            }
            if (t != Transform2D.identity) {
                // the texture matrix serves one draw: the next one uploads the identity
                ShaderState.currentTextureMatrix = Transform2D.identity;
                ShaderState.dirtyFlags |= 1;
            }
        }
        if ((flags & 2) != 0 && loc[1] != -1) {
            uploadTransform(loc[1], GameRegistry.transform);
        }
        if ((flags & 4) != 0 && loc[2] != -1) {
            int c = GameRegistry.color;
            GLES20.glUniform4f(loc[2], (c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, (c >>> 24) / 255f);
        }
        if ((flags & 0x2000000) != 0 && loc[4] != -1) {
            Transform.matrix.toColumns(m);
            GLES20.glUniformMatrix4fv(loc[4], 1, false, m, 0);
        }
    }

    private static void uploadTransform(int location, Transform2D t) {
        float[] m = scratch;
        m[0] = t.m00;
        m[1] = t.m10;
        m[2] = 0.0f;
        m[3] = t.m01;
        m[4] = t.m11;
        m[5] = 0.0f;
        m[6] = t.m02;
        m[7] = t.m12;
        m[8] = 1.0f;
        GLES20.glUniformMatrix3fv(location, 1, false, m, 0);
    }
}
