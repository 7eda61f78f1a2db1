/*
 * Widget that shows a number as text with an image after it. applyFlags formats the number through
 * the shared GameHelpers.textureCache builder, clearing it first. When bit 2 of flags2 is set, it
 * shifts the whole group left so that it ends near x instead of starting there. The constructor
 * shows 0.
 */
package app.game;

import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.Actor;
import mojo.Drawable;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class ScoreLabel extends Widget {
    public final Actor texture;
    public final TextBlock textLayer;
	public final int flags2;
    public int offsetY;

    public ScoreLabel(TextLayout a, int b) {
        style = LayoutParams.EMPTY;
        flags2  = b;
        texture = Actor.imageSet.getFrame(0);
        textLayer = a.createRenderer();
        textLayer.setColor(-13241);
        applyFlags(0);
    }

    @Override
    public final void paint() {
        int px = x + offsetY;
		Drawable tl = textLayer;
        tl.draw(px, y, 9);
        // The image starts 4 px past the text, using getWidth() as the text's extent.
        px += 4 + tl.getWidth();
        this.texture.draw((float)px, (int) this.y - 8, 9);
    }

    public final void applyFlags(int flags) {
        TextBuilder cache = GameHelpers.textureCache;
        cache.length = 0;
        cache.appendInt(flags);
		TextBlock tl = textLayer;
        tl.setText(cache.chars, cache.length, 0);
        offsetY = 0;
        int mask = 2;
        if ((this.flags2 & mask) != 0) {
            // Example: text 30 px wide gives offset -52, so the text starts at x-52 and the image
            // at x-18.
            offsetY = -(tl.getWidth() + 22);
        }
    }
}
