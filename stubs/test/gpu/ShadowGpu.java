package gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GPU: not rebuilt here. Under Robolectric GLES20 draws nothing and
 * glGetString answers null; this shadow names a renderer and a GL version and gives buffers names,
 * as it already does for textures, shaders and programs, so that the engine's GL layer runs.
 */
@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
    private static int bufferCount;

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR: return "Robolectric";
            case GLES20.GL_RENDERER: return "Robolectric stand-in GPU";
            case GLES20.GL_VERSION: return "OpenGL ES 2.0";
            case GLES20.GL_EXTENSIONS: return "";
            default: return null;
        }
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++bufferCount;
        }
    }
}
