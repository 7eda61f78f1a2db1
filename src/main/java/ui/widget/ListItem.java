/*
 * Acts as a clickable row that owns an optional panel: releasing the pointer or any action
 * dispatches event 1, new bounds are copied onto the panel first, and painting draws the panel,
 * then a translucent layer over the whole viewport, then the label.
 */
package ui.widget;

import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.GameHost;
import mojo.Sprites;

public final class ListItem extends FocusContainer
{
    public TextBlock textNode;
    public String label;
    public FocusContainer panel;

    public TextLayout background;

    public final void onPointerUp(int px, int py)
    {
        dispatchEvent(1, null);
    }

    public final void onAction(int action)
    {
        dispatchEvent(1, null);
    }

    public final void setBounds(int left, int top, int width, int height)
    {
        if (panel != null)
            panel.setBounds(left, top, width, height);
        super.setBounds(left, top, width, height);
    }

    public final void paint()
    {
        if (panel != null)
            panel.paint();

        final int w = GameHost.viewportWidth;
        final int h = GameHost.viewportHeight;
        Sprites.drawSprite(0xA0000000, 0, frameInset, w, h);
        // textNode must be set whenever label is, because only label is checked before drawing.
        if (label != null)
        {
            textNode.draw(w / 2, h / 2, 48);
        }
    }
}
