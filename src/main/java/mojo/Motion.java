package mojo;

import android.opengl.GLES20;

import java.util.Arrays;

/**
 * One GL program, described in the asset res/shaders (read by Toolkit.startDeferred): the sources
 * of its vertex and fragment shaders are blobs primaryIndex and secondaryIndex of data. Each key
 * names an attribute and each event a uniform, the high byte of its value being the attribute
 * location or the uniformLocations slot; each tag names a sampler and the texture unit it reads.
 */
public final class Motion {
    public static Motion[] motions;
    public static int[] offsets;
    public static byte[] data;
    public String name;
    public int primaryIndex;
    public int secondaryIndex;
    public String[] keyNames;
    public int[] keyValues;
    public String[] eventNames;
    public int[] eventValues;
    public String[] tagNames;
    public int[] tagValues;
    public int handle;
    public final int[] uniformLocations = new int[8];

    /**
     * The program of that name, compiled and linked on first use; null when there is none.
     */
    public static Motion load(String name) {
        for (Motion motion : motions) {
            if (name.equals(motion.name)) {
                if (motion.handle == 0) motion.link();
                return motion;
            }
        }
        return null;
    }

    public static String source(int index) {
        int entry = offsets[index];
        return new String(data, entry & 0xFFFF, entry >>> 16);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public final void link() {
        int program = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, source(primaryIndex));
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, source(secondaryIndex));
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        for (int i = 0; i < keyNames.length; i++) {
            GLES20.glBindAttribLocation(program, keyValues[i] >> 8, keyNames[i]);
        }
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        Arrays.fill(uniformLocations, -1);
        for (int i = 0; i < eventNames.length; i++) {
            uniformLocations[eventValues[i] >> 8] = GLES20.glGetUniformLocation(program, eventNames[i]);
        }
        GLES20.glUseProgram(program);
        for (int i = 0; i < tagNames.length; i++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, tagNames[i]), tagValues[i] >> 8);
        }
        handle = program;
        GameRegistry.boundProgram = null;
    }
}
