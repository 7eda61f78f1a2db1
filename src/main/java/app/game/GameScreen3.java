/*
 * Runs a two-phase fade between screens. In mode 1, currentScreen keeps updating until fadeAlpha
 * passes fadeDuration; then nextScreenObj takes over and mode 2 fades the overlay back before
 * GameHost's activity is handed to that screen. fadeCurrentAlpha is interpolated from
 * transitionProgress to fadeStartAlpha over fadeDuration, and render paints it as a full-viewport
 * colour over the current screen.
 */
package app.game;

import java.lang.ref.Reference;

import app.util.AppUtil;
import mojo.Activity;
import mojo.Drawable;
import mojo.GameHost;
import mojo.Platform;
import mojo.ResourceHandle;
import mojo.Sprites;

public final class GameScreen3 extends Activity {
    public int mode = 0;
    public Activity currentScreen;
    public BaseScreen nextScreenObj;
    public GameScreen2 parentScreen;
    
    public int bgColor;
    public int fadeAlpha;
    public int fadeStartAlpha;
    public int fadeDuration;
    public int transitionProgress;
    public int fadeCurrentAlpha;

    @Override
    public final void onPause() {
        this.currentScreen.onPause();
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void update() {
        // fadeAlpha grows by GameHost.touchCounter each update; nothing changes screens until it
        // exceeds fadeDuration.
        if (this.fadeAlpha > this.fadeDuration) {
            if (this.mode == 1) {
                this.parentScreen.setVisible(false);
                this.parentScreen.setPaused(true, false);
                // A collection is requested, then the loop drains Platform.referenceQueue,
                // releasing the ResourceHandle mapped to each queued reference.
                System.gc();
                // release resources whose references have been collected
                while (true) {
                    Reference reference = Platform.referenceQueue.poll();
                    if (reference == null) {
                        break;
                    }
                    ((ResourceHandle) Platform.pendingReleases.remove(reference)).release();
                    reference.clear();
                }
                BaseScreen screen = this.nextScreenObj;
                screen.setSuspended(false);
                screen.setVisible(true);
                this.mode = 2;
                this.currentScreen = screen;
                // Mode 2 restarts the fade at 1 unit over 15 units, with the overlay level going
                // from 255 down to 0.
                this.fadeAlpha = GameHelpers.toScreenUnits(1);
                int threshold = this.fadeDuration = GameHelpers.toScreenUnits(15);
                this.transitionProgress = 255;
                this.fadeStartAlpha = 0;
                this.fadeCurrentAlpha = AppUtil.lerpInt(this.transitionProgress, this.fadeStartAlpha, this.fadeAlpha, threshold);
            } else if (this.mode == 2) {
                // After the second fade, the next screen becomes the host's activity and this
                // transition goes dormant in mode 0.
                this.mode = 0;
                GameHost.instance.activity = this.nextScreenObj;
                this.nextScreenObj.setActive(true);
            }
        } else {
            // The current screen keeps updating only while a fade is in progress.
            this.currentScreen.update();
            this.fadeCurrentAlpha = AppUtil.lerpInt(this.transitionProgress, this.fadeStartAlpha, this.fadeAlpha, this.fadeDuration);
            this.fadeAlpha += GameHost.touchCounter;
        }
    }

    @Override
    public final void render() {
        this.currentScreen.render();
        int color;
        // A white bgColor is drawn as grey level c in every channel; any other colour gets c as
        // its alpha through Drawable.withAlpha.
        if (this.bgColor == 0xFFFFFF) {
            int c = this.fadeCurrentAlpha;
            color = c << 16 | c << 8 | c;
        } else {
            color = Drawable.withAlpha(this.bgColor, this.fadeCurrentAlpha, 0);
        }
        Sprites.drawSprite(color, (float)0, (float)0, (float)GameHost.viewportWidth, (float)GameHost.viewportHeight);
    }
}
