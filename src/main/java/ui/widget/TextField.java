package ui.widget;

import mojo.IntRect;
import mojo.Sprites;

import app.game.UiTheme;
import app.util2.ByteBuffer2;
import app.util2.TextBuilder;
import game.assets.TextBlock;

/**
 * Editable text input backed by a {@link ByteBuffer2} gap buffer.
 *
 * <p>Responds to keyboard commands for cursor movement, deletion and enter.
 */
public final class TextField extends Widget {

    public static final TextBuilder sharedBuilder = new TextBuilder();

    public final ByteBuffer2 buffer = new ByteBuffer2();
    public int cursor;
    public int visibleStart;
    public int selectionAnchor = -1;
    /**
     * Logical character count, excluding the gap.
     */
    public int length;

    public boolean modified = true;
    public TextBlock textNode;

    public TextField() {
        setEnabled(true);
        style = LayoutParams.DEFAULT;
        // Starts with no storage and position equal to gapEnd, so the gap is empty.
        buffer.data = new char[0];
        buffer.position = -1;
        buffer.gapEnd = -1;
        buffer.limit = 100;
    }

    @Override
    public void measure(final IntRect out, final int inWidth, final int inHeight) {
        commit();
        // Takes the whole width offered and one line, or the text's height if taller.
        out.x = inWidth;
        out.y = Math.max(textNode.getHeight(), UiTheme.baseFont.lineHeight()) + 8;
    }

    @Override
    public void onShow() {
        commit();
    }

    @Override
    public void paint() {
        commit();
        final int top = y + frameInset;
        final int inner = width - 8;
        // The text scrolls so that the caret, selectionAnchor pixels in, stays inside the box.
        if (selectionAnchor - visibleStart > inner) visibleStart = selectionAnchor - inner;
        if (selectionAnchor < visibleStart) visibleStart = selectionAnchor;
        Sprites.drawSprite(0x80000000, x, top, width, height);
        final int left = x + 4 - visibleStart;
        textNode.draw(left, top + 4, 0);
        Sprites.drawSprite(-1, left + selectionAnchor, top + 4, 2, height - 8);
        super.paint();
    }

    @Override
    public void onCommand(final int key) {
        boolean changed;
        switch (key) {
            case 108: // delete (after cursor)
                // Starts from the current flag so that an earlier edit not yet committed stays
                // pending.
                changed = modified;
                if (cursor < length) {
                    buffer.moveGap(cursor);
                    length--;
                    changed |= true;
                }
                modified = changed;
                break;
            case 109: // backspace (before cursor)
                changed = modified;
                if (cursor > 0) {
                    buffer.moveGap(cursor - 1);
                    cursor--;
                    length--;
                    changed |= true;
                }
                modified = changed;
                break;
            case 11: // left
                if (cursor > 0) cursor--;
                copySelection();
                break;
            case 12: // right
                if (cursor < length) cursor++;
                copySelection();
                break;
            case 9: // home
                // Steps back until the character before the cursor is a newline, stopping just
                // after it, or until the cursor reaches 0.
                while (cursor > 0) {
                    cursor--;
                    int index = cursor;
                    // Logical indices at or after the gap start are shifted past the gap. With
                    // position 3 and gapEnd 8, logical 3 is data[8].
                    if (index >= buffer.position) index += buffer.gapEnd - buffer.position;
                    final char[] data = (char[]) buffer.data;
                    if (data[index] == '\n') {
                        cursor++;
                        break;
                    }
                }
                copySelection();
                break;
            case 10: // end
                // Advances until the character under the cursor is a newline, so the cursor stays
                // just before it, or until it reaches length.
                while (cursor < length) {
                    int index = cursor;
                    if (index >= buffer.position) index += buffer.gapEnd - buffer.position;
                    final char[] data = (char[]) buffer.data;
                    if (data[index] == '\n') break;
                    cursor++;
                }
                copySelection();
                break;
            case 13: // enter
                dispatchEvent(0, null);
                break;
        }
        commit();
    }

    @Override
    public boolean acceptsKey(final int keyCode) {
        return true;
    }

    /**
     * Puts a typed character in at the cursor and moves the cursor past it.
     */
    public void insert(final char ch) {
        final String text = getText();
        buffer.data = (text.substring(0, cursor) + ch + text.substring(cursor)).toCharArray();
        // As a preset text: no gap until the next deletion.
        buffer.position = -1;
        buffer.gapEnd = -1;
        cursor++;
        length++;
        modified = true;
        commit();
    }

    public String getText() {
        final int total = length;
        // All text lies before the gap, so it is one contiguous run.
        if (total <= buffer.position) {
            return new String((char[]) buffer.data, 0, total);
        }
        if (buffer.position < 0) {
            // With a negative position, the text is read as one run starting at gapEnd - position.
            return new String((char[]) buffer.data, buffer.gapEnd - buffer.position, total);
        }
        final TextBuilder sb = new TextBuilder();
        // The text is split by the gap into a run before it and a run after it.
        sb.appendChars((char[]) buffer.data, 0, buffer.position);
        sb.appendChars((char[]) buffer.data, buffer.gapEnd, total - buffer.position);
        return sb.toString();
    }

    public void copySelection() {
        // This builder is shared by every TextField and is reset by clearing its length.
        final TextBuilder sb = TextField.sharedBuilder;
        sb.length = 0;
        final int total = length;
        if (total > buffer.position) {
            if (buffer.position < 0) {
                sb.appendChars((char[]) buffer.data, buffer.gapEnd - buffer.position, total);
            } else {
                sb.appendChars((char[]) buffer.data, 0, buffer.position);
                sb.appendChars((char[]) buffer.data, buffer.gapEnd, total - buffer.position);
            }
        } else {
            sb.appendChars((char[]) buffer.data, 0, total);
        }
        // The text is in sharedBuilder; the caret's offset in pixels goes to selectionAnchor.
        selectionAnchor = UiTheme.baseFont.measureChars(sb.chars, 0, Math.min(cursor, sb.length));
    }

    public void commit() {
        if (modified) {
            modified = false;
            // Rebuilds the text block from the buffer after an edit.
            copySelection();
            if (textNode == null) textNode = UiTheme.baseFont.createRenderer();
            textNode.setText(TextField.sharedBuilder, 0);
        }
    }
}
