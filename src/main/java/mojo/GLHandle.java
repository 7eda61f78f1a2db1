package mojo;

import android.opengl.GLES20;

import java.lang.ref.PhantomReference;

/**
 * The GL name of a buffer, a texture or a framebuffer. release deletes it once. Given an owner, it
 * waits in Platform.pendingReleases until the owner is collected, and is released then.
 */
public final class GLHandle implements ResourceHandle, Disposable {
    public static final int BUFFER = 0;
    public static final int TEXTURE = 1;
    public static final int FRAMEBUFFER = 2;
    public final int type;
    public int id;

    public GLHandle(int type, int id) {
        this.type = type;
        this.id = id;
    }

    public GLHandle(int type, int id, Object owner) {
        this(type, id);
        Platform.pendingReleases.put(new PhantomReference<Object>(owner, Platform.referenceQueue), this);
    }

    @Override
    public final void release() {
        if (id == 0) return;
        int[] ids = {id};
        id = 0;
        switch (type) {
            case BUFFER: GLES20.glDeleteBuffers(1, ids, 0); break;
            case TEXTURE: GLES20.glDeleteTextures(1, ids, 0); break;
            default: GLES20.glDeleteFramebuffers(1, ids, 0);
        }
    }

    @Override
    public final void dispose() {
        release();
    }
}
