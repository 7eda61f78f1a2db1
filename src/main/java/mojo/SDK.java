package mojo;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.Collections;

/**
 * The SDK level and the view work that depends on it.
 */
public final class SDK {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final SDK viewHelper = new SDK();

    /**
     * From SDK 29 the system back gesture is kept off the laid-out view, so swipes reach the game.
     */
    public void layout(View view, int left, int top, int right, int bottom) {
        if (sdkInt >= 29) {
            view.setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, 0, right - left, bottom - top)));
        }
    }

    /**
     * Hides the status and navigation bars (immersive sticky, 5894) unless showBars is set.
     */
    public void applyFocus(View view, boolean showBars) {
        view.setSystemUiVisibility(showBars ? 0 : 5894);
    }
}
