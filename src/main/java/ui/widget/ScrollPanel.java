/*
 * Shows a vertical stack of children taller than itself and scrolls it by dragging, with a fling
 * that slows down and an optional target offset. Every pointer event lands on the panel itself,
 * which picks a pressed child on press and forwards events to it with y shifted by scrollOffset
 * into content coordinates. onDetach advances the fling and the target scroll by a time step taken
 * from GameHost.touchCounter. paint draws only the visible children and a fading scroll bar.
 */
package ui.widget;

import app.util.AppUtil;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.IntRect;
import mojo.Sprites;

public final class ScrollPanel extends Container
{
    public ScrollPanel()
    {
        setEnabled(true);
        layout = STYLE;
        style = LayoutParams.DEFAULT;
    }

    public static final BoxLayout2 STYLE = new BoxLayout2(0, 2);

    public int contentHeight;
    public int scrollOffset;
    public final boolean clip = true;
    public final IntRect scratch = new IntRect();

    public final void measure(IntRect sz, int maxWidth, int maxHeight)
    {
        // Children are measured with unlimited height so that the full content size is known,
        // while the panel itself reports no more than it was offered.
        super.measure(sz, maxWidth, Integer.MAX_VALUE);
        contentHeight = sz.y;
        sz.x = Math.min(sz.x, maxWidth);
        sz.y = Math.min(sz.y, maxHeight);
    }

    public final Widget childAt(int px, int py)
    {
        return this; // dispatch pointer event to ourself instead of our children
    }

    public final void onShow()
    {
        final short y = this.height;
        // Children are arranged over the whole content height and the visible height is then
        // restored, so content below the visible area gets positions beyond the panel.
        height = (short)contentHeight;
        layout.arrange(this);
        this.height = y;
        // Marks recent activity so the scroll bar shows right after the panel appears, until
        // inputCounter passes this value plus 3960.
        lastActive = GameHost.inputCounter + 1980;
    }

    public final void paint()
    {
        final short sx = x;
        final IntRect rect = scratch;
        rect.x = sx;
        // rect is the visible window in content coordinates, which are the coordinates the
        // children's bounds use.
        rect.y = y + scrollOffset;
        rect.width = width;
        final short dy = (short)(rect.height = height);
        if (clip)
            Sprites.setClip(0, y, GameHost.viewportWidth, dy);

        // paint only the children that intersect the visible area
        frameInset -= scrollOffset;
        for (int i = 0; i < childCount; ++i)
        {
            final Widget child = children[i];
            if (child.visible)
            {
                final IntRect bounds = child.bounds();
                if (bounds == rect ||
                    bounds.x < rect.x + rect.width && bounds.y < rect.y + rect.height &&
                        bounds.x + bounds.width > rect.x && bounds.y + bounds.height > rect.y
                    )
                    child.paint();
            }
        }

        frameInset += scrollOffset;
        GameRegistry.setScissorEnabled(false);
        if (contentHeight > height)
        {
            final int now = GameHost.inputCounter;
            if (dragging || velocity != 0)
                lastActive = now;
            // the scroll bar stays visible for a while after the last movement
            if (now < lastActive + 3960)
            {
                // Thumb length and offset follow the visible share: height 200 over content 800
                // gives a 50 pixel thumb, and scrollOffset 300 places it 75 below the top.
                final int h = height * height / contentHeight,
                    d = scrollOffset * height / contentHeight;
                Sprites.drawSprite(0x80808080,
                    x + width - 6, y + d, 3.0f, h);
            }
        }
    }

    public boolean dragging;
    public int lastY;
    public float velocity;

    public final void onPointerMove(int px, int py)
    {
        final int maxOffset = Math.max(0, contentHeight - height);
        int d = py - lastY;
        // Thirty times the latest step becomes the fling velocity if the drag ends here.
        dragDelta = d * 30;
        final int offset = AppUtil.clampInt(scrollOffset - d, 0, maxOffset);
        d = scrollOffset - offset;
        // A drag starts only once the clamped scroll change exceeds 6, and until then lastY stays
        // at the press point, so moves of 5 and then 8 from the press start scrolling on the
        // second; at an end of the range the clamped change can stay 0.
        if (!dragging && Math.abs(d) > 6)
            dragging = true;
        if (dragging)
        {
            scrollOffset = offset;
            lastY = py;
        }
        if (pressed != null)
            pressed.onPointerMove(px, py + scrollOffset);
    }

    public final void onPointerDown(int px, int py)
    {
        // A press during a fling only stops it and presses no child.
        boolean follow = velocity != 0;
        velocity = 0;
        dragDelta = 0;
        lastY = py;
        target = -1;
        dragging = false;
        // super.childAt is needed because this class's childAt always returns the panel.
        pressed = follow ? null : super.childAt(px, py + scrollOffset);
        if (pressed != null)
        {
            while (!pressed.isFocusable())
                pressed = pressed.container;
            // Reaching the panel means no focusable child was hit.
            if (pressed == this)
                pressed = null;
        }
        if (pressed != null)
            pressed.onPointerDown(px, py + scrollOffset);
    }

    public int dragDelta;

    public final void onPointerUp(int px, int py)
    {
        if (pressed != null)
        {
            if (dragging)
                pressed.onPointerUp(-1, -1);
            else
                pressed.onPointerUp(px, py + scrollOffset);
        }
        if (dragging)
            velocity = dragDelta;
        dragging = false;
        pressed = null;
        target = -1;
    }

    public Widget pressed;
    public int target = -1;
    public int lastActive;

    public final void onDetach()
    {
        final int maxOffset = Math.max(0, contentHeight - height);
        // Elapsed time is GameHost.touchCounter divided by 7920 and drives both the fling and the
        // target scroll.
        final float dt = GameHost.touchCounter / 7920f;

        if (velocity != 0)
        {
            final float offset = AppUtil.clampFloat(scrollOffset - velocity * dt, 0, maxOffset);
            final float delta = offset - scrollOffset;
            scrollOffset = (int)offset;
            // No movement in this step, for instance when pinned at 0 or maxOffset, ends the
            // fling.
            if (delta == 0)
                velocity = 0;
            final int speed = 300;
            final float f = speed * dt;
            // Friction of at most 300 * dt pulls velocity toward zero without crossing it:
            // velocity 900 with dt 0.5 becomes 750, and velocity 100 with the same dt becomes 0.
            velocity += AppUtil.clampFloat(-velocity, -f, f);
        }
        if (!dragging && target != -1)
        {
            final float step = dt * 1000.0f;
            // Moves toward target by at most 1000 * dt per call and clears target once reached; a
            // drag suspends this.
            scrollOffset = (int)(AppUtil.clampFloat(
                target - scrollOffset, -step, step) + scrollOffset);
            if (scrollOffset == target)
                target = -1;
        }
    }
}
