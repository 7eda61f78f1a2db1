package app.game;

import game.render.BoundingBox;
import mojo.IntRect;
import ui.widget.LayoutParams;
import ui.widget.Widget;

/**
 * An icon button drawn by an animated clip, centred in its bounds inside the style's padding.
 */
public final class TitleLabel extends Widget {
    public final Animator canvas = new Animator();

    /** The size of the clip's current frame plus the padding. */
    @Override
    public final void measure(IntRect out, int maxWidth, int maxHeight) {
        canvas.drawBounds();
        BoundingBox box = app.mesh.AnimatedMesh.boundsA;
        LayoutParams p = style;
        out.x = (int) (box.right - box.left) + p.paddingLeft + p.paddingRight;
        out.y = (int) (box.bottom - box.top) + p.paddingTop + p.paddingBottom;
    }

    @Override
    public final void paint() {
        LayoutParams p = style;
        int cx = x + p.paddingLeft + (width - p.paddingLeft - p.paddingRight) / 2;
        int cy = y + frameInset + p.paddingTop + (height - p.paddingTop - p.paddingBottom) / 2;
        paintBackdrop();
        Animator c = canvas;
        c.advance();
        c.drawAt(cx, cy);
        super.paint();
    }
}
