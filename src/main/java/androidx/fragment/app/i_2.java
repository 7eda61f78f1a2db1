package androidx.fragment.app;

import mojo.GLHandle;

/**
 * The engine's framebuffer wrapper, named by the build that merged it: kind 5 holds a framebuffer
 * name in c, whose id RenderContext sets once GL has made it.
 */
public final class i_2 {
    public final int kind;
    public final Object c;

    public i_2(int kind) {
        this.kind = kind;
        c = new GLHandle(GLHandle.FRAMEBUFFER, 0);
    }
}
