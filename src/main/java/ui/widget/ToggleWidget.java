package ui.widget;

import mojo.Actor;
import mojo.IntRect;

/**
 * On/off toggle button widget.
 *
 * <p>Displays either {@code onState} or {@code offState} depending on the
 * {@code on} boolean. Reports the new state (0 = off, 1 = on) back to
 * the parent via {@link #dispatchEvent(int, Object)}.
 */
public final class ToggleWidget extends Widget {

    public Actor onState;
    public Actor offState;
    public boolean on;

    @Override
    public void measure(final IntRect out, final int inWidth, final int inHeight) {
        // The size comes from onState only, whatever the current state.
        out.x = onState.width; out.y = onState.height;
    }

    @Override
    public void handleEvent(final int type, final Object target, final Object data) {
        boolean v = on;
        // Flips the state and reports 1 for on and 0 for off.
        if (v != !v) { on = v = !v; dispatchEvent(v ? 1 : 0, null); }
    }

    @Override
    public void onCommand(final int key) {
        if (key == 13) {
            boolean v = on;
            if (v != !v) { on = v = !v; dispatchEvent(v ? 1 : 0, null); }
        }
    }

    @Override
    public void paint() {
        // frameInset shifts every widget vertically by the same amount.
        final int ax = x, ay = y + frameInset;
        (on ? onState : offState).draw(ax, ay, 0);
        super.paint();
    }

    @Override
    public void onPointerUp(final int mx, final int my) {
        // A release counts only after a press has set dirty and only inside the bounds. dirty is
        // cleared either way.
        if (!dirty) return; dirty = false;
        if (!contains(mx, my)) return;
        boolean v = on;
        if (v != !v) { on = v = !v; dispatchEvent(v ? 1 : 0, null); }
    }
}
