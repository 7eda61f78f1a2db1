/*
 * Positions the children of a container so that each one is aligned on its own inside the same
 * padded content box, so children overlap rather than stack; measure claims all the space it is
 * offered, and placeInRoot applies the same box to a single widget.
 */
package ui.widget;

import mojo.IntRect;

public final class AnchorLayout extends Layout
{
    public static final AnchorLayout INSTANCE = new AnchorLayout();

    public static void placeInRoot(FocusContainer root, Widget w)
    {
        final LayoutParams gp = root.style;
        final int x = root.x + gp.paddingLeft, y = root.y + gp.paddingTop;
        final int width = root.width - gp.paddingLeft - gp.paddingRight;
        final int height = root.height - gp.paddingTop - gp.paddingBottom;
        placeChild(w, x, y, width, height);
    }
    
    public final void measure(Container parent, IntRect sz, int maxWidth, int maxHeight)
    {
        sz.x = maxWidth;
        sz.y = maxHeight;
    }

    public final void arrange(Container root)
    {
        final LayoutParams gp = root.style;
        final int x = root.x + gp.paddingLeft, y = root.y + gp.paddingTop;
        final int width = root.width - gp.paddingLeft - gp.paddingRight;
        final int height = root.height - gp.paddingTop - gp.paddingBottom;
        final Widget[] children = root.children;
        for (int i = 0, count = root.childCount; i < count; ++i)
        {
            final Widget w = children[i];
            // The check is by identity, so only widgets holding the shared EMPTY instance itself
            // are left unplaced.
            if (w.style != LayoutParams.EMPTY)
                placeChild(w, x, y, width, height);
        }
    }
}
