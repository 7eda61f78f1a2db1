package mojo;

import android.opengl.GLES20;

/**
 * A GL texture. bind makes it current on texture unit 1, so uploads and parameter changes leave
 * the drawing unit 0 of GameRegistry alone; callers unbind it and make unit 0 active again.
 */
public final class TextureTarget {
    public final GLHandle handle;
    public final int width;
    public final int height;
    public int wrapS = GLES20.GL_CLAMP_TO_EDGE;
    public int wrapT = GLES20.GL_CLAMP_TO_EDGE;
    public boolean filtering;

    public TextureTarget(int id, int width, int height) {
        handle = new GLHandle(GLHandle.TEXTURE, id, this);
        this.width = width;
        this.height = height;
    }

    public final void bind() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle.id);
    }
}
