package gpu;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Stand-in for the device's display: not rebuilt here. Under Robolectric Choreographer's frame
 * callbacks come back at once; a display shows one frame per refresh, so this shadow holds each
 * swap until the display's next vsync at its refresh rate, in wall time, as a device's swap does.
 */
@Implements(EGL14.class)
public class ShadowVsync extends ShadowEGL14 {
    private static long nextVsync;

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        long period = (long) (1e9 / ShadowDisplay.getDefaultDisplay().getRefreshRate());
        long now = System.nanoTime();
        nextVsync = Math.max(nextVsync + period, now);
        long wait = nextVsync - now;
        try {
            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ShadowEGL14.eglSwapBuffers(display, surface);
    }
}
