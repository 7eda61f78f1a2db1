/*
 * Splits a container's padded content box into equal slots along one axis, with fixed spacing
 * between them. measure gives each child an equal share of the offered main-axis size and reports
 * the largest child times the count. arrange cuts the box into equal slots and lets
 * Layout.placeChild align each child inside its own slot.
 */
package ui.widget;

import mojo.IntRect;

// direction 1 places the children side by side along x, any other value stacks them along y
public final class BoxLayout extends Layout
{
    /**
     * Shared by every BoxLayout and kept apart from Layout.scratch, which placeChild fills while
     * it measures.
     */
    public static final IntRect scratch2 = new IntRect();

    public final int spacing;
    public final int direction;

    public BoxLayout(final int spacing, final int direction)
    {
        this.spacing = spacing;
        this.direction = direction;
    }

    public static final BoxLayout ROW = new BoxLayout(0, 2);
    public static final BoxLayout COLUMN = new BoxLayout(0, 1);

    public final void measure(final Container container, final IntRect sz,
        int maxWidth, int maxHeight)
    {
        final int count = container.childCount;
        if (count == 0)
        {
            sz.x = sz.y = 0;
            return;
        }
        // Each child is measured against an equal share of the main axis; for example, 3 children
        // offered 300 are each measured with at most 100.
        if (direction == 1)
            maxWidth /= count;
        else
            maxHeight /= count;

        int width = 0, height = 0;
        final IntRect tmp = scratch2;
        for (int i = 0; i < count; ++i)
        {
            final Widget w = container.children[i];
            measureChild(w, tmp, maxWidth, maxHeight);
            width = Math.max(width, tmp.x);
            height = Math.max(height, tmp.y);
        }
        final int spacing = this.spacing;
        // Every slot is as large as the largest child, so 3 children whose widest is 40 with
        // spacing 4 give 40 * 3 + 4 * 2 = 128; the cross axis keeps the largest child's size.
        if (direction == 1)
            width = width * count + spacing * (count - 1);
        else
            height = height * count + spacing * (count - 1);
        sz.x = width;
        sz.y = height;
    }

    public final void arrange(final Container container)
    {
        final int count = container.childCount;
        if (count == 0)
            return;

        final int direction = this.direction;
        final int spacing = this.spacing;
        final LayoutParams gp = container.style;

        int x = container.x + gp.paddingLeft, y = container.y + gp.paddingTop;
        if (direction == 1)
        {
            final int width = container.width - gp.paddingLeft - gp.paddingRight;
            final int height = container.height - gp.paddingTop - gp.paddingBottom;
            // Spacing is taken out before dividing, and the remainder of the integer division
            // stays unused at the end: width 100, spacing 4 and 3 children give slots of 30 at
            // offsets 0, 34 and 68.
            final int itemWidth = (width - spacing * (count - 1)) / count;
            for (int i = 0; i < count; ++i)
            {
                placeChild(container.children[i], x, y, itemWidth, height);
                x += itemWidth + spacing;
            }
        }
        else
        {
            final int width = container.width - gp.paddingLeft - gp.paddingRight;
            final int height = container.height - gp.paddingTop - gp.paddingBottom;
            final int itemHeight = (height - spacing * (count - 1)) / count;
            for (int i = 0; i < count; ++i)
            {
                placeChild(container.children[i], x, y, width, itemHeight);
                y += itemHeight + spacing;
            }
        }
    }
}
