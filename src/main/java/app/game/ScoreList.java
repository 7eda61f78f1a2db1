package app.game;

import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.assets.TextLayout;
import ui.widget.LayoutParams;
import ui.widget.Widget;

/**
 * Label and value rows under an optional header. Labels are drawn at the left edge, values against
 * the right edge shifted by their row's offset.
 */
public final class ScoreList extends Widget {
    public boolean hasHeader;
    public int count;
    public final TextBlock header;
    /** Two per row: the label, then the value. */
    public final TextBlock[] cells;
    public final int[] offsets;
    public final int percentWidth;

    public ScoreList(int rows) {
        style = LayoutParams.EMPTY;
        TextLayout font = UiTheme.hintFont;
        header = font.createRenderer();
        cells = new TextBlock[rows * 2];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = font.createRenderer();
        }
        offsets = new int[rows];
        percentWidth = font.measureString("%");
    }

    /**
     * Values that don't end in "%" are shifted left by the width of "%", so that all digits line
     * up.
     */
    public final void addRow(String label, TextBuilder value, int color) {
        int row = count++;
        boolean percent = value.length > 0 && value.chars[value.length - 1] == '%';
        offsets[row] = percent ? 0 : -percentWidth;
        cells[row * 2].setText(0, label).setColor(color);
        cells[row * 2 + 1].setText(value, 0).setColor(color);
    }

    @Override
    public final void paint() {
        int top = y + frameInset;
        if (hasHeader) {
            header.draw(x, top, 0);
            top += header.getHeight();
        }
        int lineHeight = header.source.lineHeight();
        int right = x + width;
        for (int row = 0; row < count; row++) {
            cells[row * 2].draw(x, top, 0);
            cells[row * 2 + 1].draw(right + offsets[row], top, 2);
            top += lineHeight;
        }
    }
}
