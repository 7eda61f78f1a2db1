/*
 * Base for layout strategies, where subclasses size a container in measure and position its
 * children in arrange. measureChild turns a widget's LayoutParams into an outer size that includes
 * margins. placeChild measures a widget within a box, aligns it and calls setBounds.
 */
package ui.widget;

import mojo.Base;
import mojo.IntRect;

public abstract class Layout extends Base
{
    /**
     * Reused by every placeChild call, so its contents hold only until the next call.
     */
    public static final IntRect scratch = new IntRect();

    // size modes: 0 caps at maxWidth/maxHeight, 1 takes that percentage of the space, any other value measures the widget
    public static void measureChild(final Widget w, final IntRect sz, final int maxWidth, final int maxHeight)
    {
        final LayoutParams gp = w.style;
        final int gx = gp.marginLeft + gp.marginRight, gy = gp.marginTop + gp.marginBottom;
        final int px = gp.paddingLeft + gp.paddingRight, py = gp.paddingTop + gp.paddingBottom;
        int width, height;
        switch (gp.widthMode)
        {
            case 0:
                width = Math.min(gp.maxWidth, maxWidth - gx);
                break;
            case 1:
                // For example, 200 offered with margins of 10 and 10 and maxWidth 50 gives (200 -
                // 20) * 50 / 100 = 90.
                width = (maxWidth - gx) * gp.maxWidth / 100;
                break;
            default:
                width = 0;
                break;
        }
        switch (gp.heightMode)
        {
            case 0:
                height = Math.min(gp.maxHeight, maxHeight - gy);
                break;
            case 1:
                height = (maxHeight - gy) * gp.maxHeight / 100;
                break;
            default:
                height = 0;
                break;
        }

        // A size of 0 from any mode means the widget measures itself, with margins and padding
        // taken off the limits and the padding added back to its result.
        if (width == 0 || height == 0)
        {
            w.measure(sz, maxWidth - gx - px, maxHeight - gy - py);
            sz.x += px;
            sz.y += py;
        }
        // A fixed size replaces the measured one and so counts the padding but not the margins.
        if (width != 0)
            sz.x = width;
        if (height != 0)
            sz.y = height;

        // Margins always count in the outer size, so the 90 above is reported as 110.
        sz.x += gx;
        sz.y += gy;
    }

    // alignX: 0 centre, 1 start, 2 end, 5 fill; alignY: 0 centre, 3 start, 4 end, 5 fill;
    // any other value leaves the widget where it is
    public static void placeChild(final Widget w, int x, int y, final int width, final int height)
    {
        final IntRect sz = scratch;
        measureChild(w, sz, width, height);
        final LayoutParams gp = w.style;
        int childWidth = sz.x, childHeight = sz.y;
        // Clamping only affects the offsets used for alignment; the size passed to setBounds still
        // comes from the measurement.
        if (childWidth > width || childHeight > height)
        {
            childWidth = Math.min(width, childWidth);
            childHeight = Math.min(height, childHeight);
        }
        int itemWidth = sz.x - gp.marginLeft - gp.marginRight;
        switch (gp.alignX)
        {
            case 0:
                // Centring: a child 40 wide in a box 100 wide moves 30 to the right before its
                // left margin is added.
                x += (width - childWidth) / 2;
                break;
            case 1:
                break;
            case 2:
                x += width - childWidth;
                break;
            case 5:
                itemWidth = width - gp.marginLeft - gp.marginRight;
                break;
            default:
                // An unknown alignment leaves the widget's bounds unchanged and skips the vertical
                // step as well.
                return;
        }

        x += gp.marginLeft;

        int itemHeight = sz.y - gp.marginTop - gp.marginBottom;
        switch (gp.alignY)
        {
            case 0:
                y += (height - childHeight) / 2;
                break;
            case 3:
                break;
            case 4:
                y += height - childHeight;
                break;
            case 5:
                itemHeight = height - gp.marginTop - gp.marginBottom;
                break;
            default:
                return;
        }
        y += gp.marginTop;
        w.setBounds(x, y, itemWidth, itemHeight);
    }

    public abstract void measure(final Container parent, final IntRect sz,
        final int maxWidth, final int maxHeight);

    public abstract void arrange(final Container container);
}
