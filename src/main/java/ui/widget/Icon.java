/*
 * Shows one image centred in its bounds and sized to that image, with frame written to the image's
 * color before each draw.
 */
package ui.widget;

import mojo.Actor;
import mojo.IntRect;

public final class Icon extends Widget
{
    public Actor image;
    public int frame = -1;

    public final void measure(final IntRect sz, final int maxWidth, int maxHeight)
    {
        sz.x = image.width;
        sz.y = image.height;
    }

    public final void paint()
    {
        final int x = this.x, y = this.y + frameInset;
        final short w = width, h = height;
        final Actor image = this.image;
        image.color = frame;
        image.draw(x + w / 2, y + h / 2, 48);
        super.paint();
    }
}
