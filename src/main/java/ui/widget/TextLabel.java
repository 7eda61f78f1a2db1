/*
 * needsRefresh links the edit path to the draw path. setText, setTextWithFont, dispose and the
 * re-measuring branch of measure set it; paint then draws nothing and queues run on the game loop,
 * and run's updateGlyphs rebuilds the block and clears the flag. textWidth and textHeight cache
 * the last measured size, and Integer.MAX_VALUE in textWidth marks that cache as stale.
 */
package ui.widget;

import mojo.GameHost;
import mojo.IntRect;
import mojo.Platform;

import game.assets.TextBlock;
import game.assets.TextLayout;
import app.util2.TextBuilder;

/**
 * UI widget that renders a text string through a {@link TextBlock} created by
 * its {@link TextLayout}. The block is built lazily and rebuilt when the text
 * or the font changes.
 */
public final class TextLabel extends Widget {

    public TextLayout font;
    public TextBlock textNode;
    public String text;
    public int cacheKey = -1;
    public boolean formatted; // word-wrap to fit width
    /**
     * Bit 16 centres the text horizontally, otherwise bit 2 aligns it right; bit 32 centres it
     * vertically, otherwise bit 8 aligns it to the bottom. The same flags go to TextBlock.setText.
     */
    public int alignFlags;
    public boolean needsRefresh = true;
    public int textWidth;
    public int textHeight;

    @Override
    public void measure(final IntRect out, final int inWidth, final int inHeight) {
        // A cached size is reused when the offer is at least as wide; a stale MAX_VALUE fails this
        // test unless the offer is also MAX_VALUE.
        if (inWidth >= textWidth) { out.x = textWidth; out.y = textHeight; return; }
        if (!needsRefresh && !formatted) {
            textWidth = textNode.width; textHeight = textNode.height;
        } else {
            // Measures the text, wrapped if formatted, through the shared charBuffer, and flags a
            // rebuild so the drawn block matches the new wrap.
            final String wrapped = formatted ? font.wrapText(inWidth, text) : text;
            final TextLayout f = font;
            final TextBuilder sb = TextLayout.charBuffer;
            sb.length = 0; sb.appendObject(wrapped);
            final IntRect m = f.measure(sb.chars, sb.length);
            textWidth = m.width; textHeight = m.height;
            needsRefresh = true;
        }
        out.x = textWidth; out.y = textHeight;
    }

    @Override
    public void dispose() {
        final TextBlock node = this.textNode;
        if (node != null) { node.dispose(); needsRefresh = true; }
    }

    @Override
    public void onShow() {
        updateGlyphs(width);
        textWidth = Integer.MAX_VALUE;
    }

    @Override
    public void paint() {
        // Nothing is drawn until the block has been rebuilt on the game loop.
        if (needsRefresh) {
            GameHost.gameLoop.invokeLater(this); return;
        }
        final LayoutParams p = style;
        final int pt = p.paddingTop, pr = p.paddingRight, pb = p.paddingBottom, pl = p.paddingLeft;
        int ax = x + pl, ay = y + pt + frameInset;
        int pw = width - pl - pr;
        int ph = height - pt - pb;
        paintBackdrop();
        final int a = alignFlags;
        int anchor = 0;
        // E.g. an inner width of 100 with bit 16 moves the anchor point 50 to the right and tells
        // draw to centre on it.
        if ((a & 16) != 0) { ax += pw >> 1; anchor |= 16; }
        else if ((a & 2) != 0) { ax += pw; anchor |= 2; }
        if ((a & 32) != 0) { ay += ph >> 1; anchor |= 32; }
        else if ((a & 8) != 0) { ay += ph; anchor |= 8; }
        final TextBlock node = textNode;
        node.setColor(cacheKey);
        node.draw(ax, ay, anchor);
        super.paint();
    }

    public void setText(final String text) {
        if (Platform.stringsEqual(this.text, text)) return;
        this.text = text; textWidth = Integer.MAX_VALUE; needsRefresh = true;
    }

    public void setTextWithFont(final String text, final TextLayout font) {
        // A new font drops the old block, so updateGlyphs creates a fresh one from that font.
        if (this.font != font) { this.font = font; if (textNode != null) textNode.dispose(); textNode = null; needsRefresh = true; }
        setText(text);
    }

    @Override
    public void run() {
        updateGlyphs(width);
    }

    public void updateGlyphs(final int inWidth) {
        if (!needsRefresh) return;
        needsRefresh = false;
        if (textNode == null) {
            textNode = font.createRenderer();
        }
        if (formatted) {
            final String wrapped = font.wrapText(inWidth, text);
            textNode.setText(alignFlags, wrapped);
        } else {
            textNode.setText(alignFlags, text);
        }
    }
}
