/*
 * Base type for UI widgets, holding position and size as shorts, padding from style, and bit
 * flags. A pointer press marks the widget as pressed through dirty and stamps the tick. The
 * release clears dirty, records timeMark, and dispatches eventId if the pointer is still inside.
 * paintBackdrop and paint read dirty and stamp to animate the shared backdrop and colour the
 * skin's glyph. The static fields are shared by every widget.
 */
package ui.widget;

import app.game.BlankWidget;
import app.game.UiTheme;

import game.render.Transform2D;

import mojo.Actor;
import mojo.EventTarget;
import mojo.GameHost;
import mojo.Drawable;
import mojo.GameRegistry;
import mojo.IntRect;

public abstract class Widget extends EventTarget
{

    public static int focusIndex = -1;

    /**
     * Vertical offset that paint code adds to y before drawing.
     */
    public static int frameInset;

    public static final CircleBackdrop backdrop = new CircleBackdrop();

    /**
     * Returned by bounds(); the next bounds() call on any widget overwrites it.
     */
    public static final IntRect scratchBounds = new IntRect();

    public Container container;
    public Widget parent;
    public BlankWidget skin;
    public int eventId;
    /**
     * Input tick of the last pointer release, used to ignore repeat presses that come too soon.
     */
    public int timeMark;

    public int stamp;

    /**
     * Bit value 1 marks the widget focusable through setEnabled; 4 lifts the repeat-press delay; 8
     * lets a press register without bit value 1.
     */
    public int flags;
    public int weight = 1;
    public boolean dirty;
    public boolean visible = true;
    public LayoutParams style = LayoutParams.ZERO;
    public short x; public short y; public short width; public short height;

    /** Returns the widget at the given point; by default this widget. */
    public Widget childAt(final int cx, final int cy) { return this; }

    public boolean acceptsKey(final int keyCode) {
        // Only keyCode 13 passes, because 0x2000 has just bit 13 set.
        return keyCode < 31 && ((1 << keyCode) & 0x2000) != 0;
    }

    public void measure(final IntRect out, final int inWidth, final int inHeight) {}

    public final boolean contains(final int x, final int y) {
        // Right and bottom edges are exclusive: a widget 10 wide at x 0 covers 0 to 9.
        return x >= this.x && x < this.x + width
            && y >= this.y && y < this.y + height;
    }

    public final void paintBackdrop() {
        backdrop.drawSlider(x, y, width, height, dirty, stamp);
    }

    public final IntRect bounds() {
        final IntRect r = Widget.scratchBounds;
        r.x = x; r.y = y; r.width = width; r.height = height;
        return r;
    }

    public final boolean isFocusable() { return (flags & 1) != 0; }

    public void onAction(final int eventId) {}

    public void onCommand(final int key) {
        if (key == 13) dispatchEvent(eventId, null);
    }

    public void onShow() {}

    public void paint() {
        final BlankWidget skin = this.skin;
        if (skin != null && skin.visible && BlankWidget.dirty2 && container != null) {
            final IntRect r = bounds();
            final LayoutParams p = style;
            int ly = r.x + p.paddingLeft;
            int rx = r.x + r.width - p.paddingRight;
            int ty = r.y + p.paddingTop;
            int by = r.y + r.height - p.paddingBottom;
            int px = 0, py = 0;
            final int anchorX = skin.anchorX;
            final Actor glyph = Actor.imageSet.getFrame(UiTheme.instance.keyMap[anchorX]);
            glyph.color = UiTheme.alphaMask;
            final int pw = glyph.width, ph = glyph.height;
            // anchorY places the key glyph 12 pixels outside the padded box: 1 and 2 above it at
            // left or right, 3 and 4 below it at left or right, 5 below and centred, 6 to the
            // right and 7 to the left, both vertically centred. Any other value keeps the position
            // at 0, 0 before frameInset is added.
            switch (skin.anchorY) {
                case 1: ty -= 12; by = ty - ph; px = ly; py = by; break;
                case 2: ty -= 12; by = ty - ph; px = rx - pw; py = by; break;
                case 3: by += 12; px = ly; py = by; break;
                case 4: by += 12; px = rx - pw; py = by; break;
                case 5: by += 12; px = (ly + rx - pw) / 2; py = by; break;
                case 6: by = (ty + by - ph) / 2; px = rx + 12; py = by; break;
                case 7: by = (ty + by - ph) / 2; px = ly - 12 - pw; py = by; break;
            }
            py += frameInset;
            glyph.color = dirty ? skin.spanX : skin.spanY;
            // The draw position goes through the shared transform, set just before draw.
            final Transform2D scratch = Drawable.sharedTransform;
            scratch.setScale(1.0f, 1.0f);
            scratch.m02 = px;
            scratch.m12 = py;
            GameRegistry.setTransform(scratch);
            glyph.draw();
        }
    }

    public void onPointerMove(final int mx, final int my) {}

    public void onPointerDown(final int mx, final int my) {
        final int tick = GameHost.inputCounter;
        final int sinceTap = tick - timeMark;
        // Unless flag 4 is set, a press is ignored for 792 ticks after the last tap.
        if ((flags & 4) == 0 && sinceTap < 792) return;
        // Without flag bit value 1 or 8, the press leaves dirty false, so the release does
        // nothing.
        final boolean focused = (flags & 8) != 0 || (flags & 1) != 0;
        if (focused) stamp = tick;
        dirty = focused;
    }

    public void onPointerUp(final int mx, final int my) {
        if (!dirty) return; dirty = false;
        // timeMark is set on every release that follows a press, even one outside the widget.
        timeMark = GameHost.inputCounter;
        if (contains(mx, my)) {
            timeMark = GameHost.inputCounter;
            dispatchEvent(eventId, null);
        }
    }

    public final void detach() {
        final Container c = container;
        if (c == null) return;
        c.remove(this);
    }

    public void setBounds(final int x, final int y, final int w, final int h) {
        this.x = (short) x; this.y = (short) y;
        // onShow runs after every bounds change; TextLabel rebuilds its glyphs for the new width
        // there.
        width = (short) w; height = (short) h; onShow();
    }

    public final void setBoundsFrom(final IntRect r) {
        setBounds(r.x, r.y, r.width, r.height);
    }

    public final void setEnabled(final boolean v) {
        // Clears bit 0 and then sets it from v, leaving the other flags untouched.
        flags = flags & 0xFFFFFFFE | (v ? 1 : 0);
    }

    public void onDetach() {}
}
