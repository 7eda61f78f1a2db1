/*
 * Holds an ordered list of child widgets and hands their sizing and placement to a replaceable
 * Layout. Children live in a growable array, with childCount marking the used prefix. Painting
 * runs front to back and hit testing back to front, so later children are drawn on top and also
 * win pointer hits. After a removal the code climbs to the topmost container, and if that is a
 * FocusContainer whose focused widget no longer leads back to it, focus is reset.
 */
package ui.widget;

import mojo.IntRect;

public class Container extends Widget
{
    public static final Widget[] EMPTY = {};

    /**
     * Starts as the shared empty array, which ensureCapacity replaces on the first add; slots from
     * childCount onward hold null.
     */
    public Widget[] children = EMPTY;
    public int childCount;

    public Layout layout = BoxLayout.COLUMN;

    public Widget childAt(final int px, final int py)
    {
        final int focus = focusIndex;
        for (int i = childCount; --i >= 0;)
        {
            final Widget child = children[i];
            // A child is considered only when every bit of its weight is also set in this
            // container's focusIndex; paint uses the same filter.
            final int filter = child.weight;
            if (child.visible)
            {
                // widgets with flag 2 are only hit while they are focusable
                if ((filter & focus) == filter &&
                    ((child.flags & 2) == 0 || child.isFocusable())
                    && child.contains(px, py)
                )
                    return child.childAt(px, py);
            }
        }
        // When no visible, matching child contains the point, the container itself is the hit.
        return this;
    }

    public void measure(IntRect size, int maxWidth, int maxHeight)
    {
        layout.measure(this, size, maxWidth, maxHeight);
    }

    public void onShow()
    {
        // Skipped for an empty container, so the layout only runs when there is something to
        // place.
        if (childCount > 0)
            layout.arrange(this);
    }

    public void paint()
    {
        final int focus = focusIndex;
        for (int i = 0; i < childCount; ++i)
        {
            final Widget w = children[i];
            final int weight = w.weight;
            if (w.visible && (weight & focus) == weight)
                w.paint();
        }
        super.paint();
    }

    public void onDetach()
    {
        // chain the children in order through parent, then notify the attached ones
        Widget item = null;
        for (int i = childCount; --i >= 0;)
        {
            final Widget child = children[i];
            child.parent = item;
            item = child;
        }

        for (; item != null; item = item.parent)
        {
            if (item.container != null)
                item.onDetach();
        }
    }

    public final void add(final Widget widget)
    {
        // Growing before the write keeps childCount inside the array; the widget's container is
        // simply overwritten, and no earlier container is told.
        ensureCapacity(childCount + 1);
        children[childCount++] = widget;
        widget.container = this;
    }

    public final void addAll(final Widget[] widgets)
    {
        ensureCapacity(childCount + widgets.length);
        Widget widget;
        for (int i = 0; i < widgets.length; ++i)
        {
            widget = widgets[i];
            children[childCount++] = widget;
            widget.container = this;
        }
    }

    public final void ensureCapacity(int capacity)
    {
        if (children.length < capacity)
        {
            // Grows by a quarter plus 3 and rounds down to a multiple of 4, which never falls
            // below the requested size: length 4 asked for 5 gives 5 + 1 + 3 = 9, rounded to 8,
            // and length 0 asked for 1 gives 4.
            capacity += children.length / 4 + 3;
            capacity &= ~3;
            Widget[] newItems = new Widget[capacity];
            System.arraycopy(children, 0, newItems, 0, children.length);
            children = newItems;
        }
    }

    public final void remove(final Widget widget)
    {
        Widget parent;
        for (int i = 0; ; ++i)
        {
            // A widget that is not a child leaves both the children and the focus untouched.
            if (i >= childCount)
                return;
            parent = children[i];
            if (widget == parent)
            {
                // Later children shift down one slot to keep their order; no copy is needed when
                // the last child goes, and the freed slot is cleared either way.
                if (i != --childCount)
                    System.arraycopy(children, i + 1, children, i, childCount - i);
                children[childCount] = null;
                parent.container = null;
                break;
            }
        }

        // Climbs to the topmost ancestor; the whole walk happens in the loop header.
        for (parent = this; parent.container != null; parent = parent.container)
        {
        }
        if (parent instanceof FocusContainer)
        {
            final FocusContainer root = (FocusContainer)parent;
            // The focused widget is climbed to its own top; if that is not a FocusContainer, the
            // widget sat inside the removed subtree, so focus falls back to the root.
            Widget focus = root.focused;
            while (focus.container != null)
                focus = focus.container;
            if (!(focus instanceof FocusContainer))
                root.setFocused(null);
        }
    }

    public final void removeAll()
    {
        Widget w = this;
        for (int i = 0; i < childCount; ++i)
        {
            children[i].container = null;
            children[i] = null;
        }
        childCount = 0;
        // Same focus check as remove, made after every child has been unlinked.
        while (w.container != null)
            w = w.container;
        if (w instanceof FocusContainer)
        {
            final FocusContainer root = (FocusContainer)w;
            Widget focus = root.focused;
            while (focus.container != null)
                focus = focus.container;
            if (!(focus instanceof FocusContainer))
                root.setFocused(null);
        }
    }
}
