/*
 * Acts as a root that fills the viewport, anchors its children with AnchorLayout and routes input
 * to a single focused widget. When focused points at the container itself, nothing has focus, and
 * commands, actions and pointer events are forwarded only when it points elsewhere.
 */
package ui.widget;

import mojo.GameHost;

public class FocusContainer extends Container
{
    public FocusContainer()
    {
        width = (short)GameHost.viewportWidth;
        height = (short)GameHost.viewportHeight;
        this.setEnabled(true);
        layout = AnchorLayout.INSTANCE;
    }

    public Widget focused = this;

    public final void setFocused(Widget w)
    {
        focused = w != null ? w : this;
    }

    public final void onCommand(int command)
    {
        if (focused != this)
            focused.onCommand(command);
    }

    public void onAction(int action)
    {
        if (focused != this)
            focused.onAction(action);
    }

    public final void onPointerMove(int px, int py)
    {
        // A move only picks a new target while nothing holds focus, so a pressed widget keeps
        // receiving moves wherever the pointer goes.
        if (focused == this)
        {
            Widget w = childAt(px, py);
            if (w == null)
                w = this;
            else
            {
                // Climbs from the hit widget to its nearest focusable ancestor, the widget itself
                // included.
                while (!w.isFocusable())
                    w = w.container;
            }
            focused = w;
        }

        if (focused != this)
            focused.onPointerMove(px, py);
    }

    public final void onPointerDown(int px, int py)
    {
        // Unlike a drag, a press always picks focus afresh from the pointer position.
        Widget w = childAt(px, py);
        if (w == null)
            w = this;
        else
        {
            while (!w.isFocusable())
                w = w.container;
        }
        focused = w;

        if (focused != this)
            focused.onPointerDown(px, py);
    }

    public void onPointerUp(int px, int py)
    {
        if (focused != this)
            focused.onPointerUp(px, py);
    }

    public final boolean hasFocus()
    {
        return focused != this;
    }
}
