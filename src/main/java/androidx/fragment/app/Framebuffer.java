package androidx.fragment.app;

import mojo.GLHandle;

/**
 * The engine's framebuffer wrapper: kind 5 holds a framebuffer name in handle, whose id
 * RenderContext sets once GL has made it.
 */
public final class Framebuffer {
    public final int kind;
    public final Object handle;

    public Framebuffer(int kind) {
        this.kind = kind;
        handle = new GLHandle(GLHandle.FRAMEBUFFER, 0);
    }
}
