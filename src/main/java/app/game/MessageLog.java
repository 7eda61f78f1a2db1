/*
 * Keeps up to seven recent messages in an eight-slot ring buffer, where readIndex equals
 * writeIndex only when the log is empty. It paints them at the right edge, oldest lowest. clock
 * advances only inside paint, and only while the log is visible and non-empty. Entries start to
 * fade at age 26400 and are dropped at 34320, which is 26400 plus the 7920 fade window. addMessage
 * skips a repeat of the previous plain message for 26400 units; addColored bypasses that check.
 */
package app.game;

import app.util2.TextBuilder;
import app.util.AppUtil;
import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.Drawable;
import mojo.GameHost;
import mojo.Platform;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class MessageLog extends Widget {
    public String lastMessage;
    public TextBlock[] entryTexts;
    public int lastMessageTime;
    public int readIndex;
    public int writeIndex;
    public int clock;
    /**
     * Each slot stores the clock value from the moment pushEntry wrote it, and paint uses that
     * value to work out the entry's age.
     */
    public final int[] entryTimes = new int[8];
    public final int[] entryColors = new int[8];
    /**
     * Each row is the hint font's line height plus 4 px.
     */
    public final int rowHeight;

    public MessageLog() {
        this.style = LayoutParams.EMPTY;
        TextLayout font = UiTheme.hintFont;
        this.entryTexts = new TextBlock[8];
        for (int i = 0; i < 8; i++) {
            this.entryTexts[i] = font.createRenderer();
        }
        int h = font.lineHeight();
        this.rowHeight = h + 4;
    }

    public final void addColored(TextBuilder sb, int color) {
        int idx = this.writeIndex;
        this.entryColors[idx] = color;
        this.entryTexts[idx].setText(sb, 0);
        this.pushEntry();
    }

    public final void addMessage(String msg) {
        // A repeat of lastMessage is dropped for as long as it would still be drawn at full
        // opacity.
        if (Platform.stringsEqual(this.lastMessage, msg) && this.clock - this.lastMessageTime < 26400) {
            return;
        }
        this.lastMessage = msg;
        this.lastMessageTime = this.clock;
        int idx = this.writeIndex;
        // Plain messages use color -1, while addColored stores the caller's color.
        this.entryColors[idx] = -1;
        this.entryTexts[idx].setText(0, msg);
        this.pushEntry();
    }

    // Advances the ring buffer, dropping the oldest entry when full
    public final void pushEntry() {
        int idx = this.writeIndex;
        this.entryTimes[idx] = this.clock;
        // With writeIndex 7 and readIndex 0, next is 0 and equals the head. readIndex moves to 1,
        // so the oldest slot is the one overwritten next.
        int next = (idx + 1) % 8;
        this.writeIndex = next;
        int head = this.readIndex;
        if (head == next) {
            this.readIndex = (head + 1) % 8;
        }
    }

    @Override
    public final void paint() {
        TextBlock tb;
        int color;
        if (!this.visible) {
            return;
        }

        int head = this.readIndex;
        int tail = this.writeIndex;
        if (head == tail) {
            return;
        }

        // Hidden or empty logs return before this line, so their entries do not age.
        this.clock += GameHost.touchCounter;
        int end = tail;
        int duration = 34320;

        // Entry times increase from head to tail, so expiry stops at the first entry younger than
        // the duration.
        while (head != end) {
            int entryAge = this.clock - this.entryTimes[head];
            if (entryAge < duration) {
                break;
            }
            head = (head + 1) % 8;
        }
        this.readIndex = head;
        if (head == end) {
            return;
        }

        // Counts the live entries modulo 8; for example, head 6 and end 2 give (2 - 6 + 8) % 8 =
        // 4.
        int activeCount = (end - head + 8) % 8;
        int rightEdge = this.x + this.width;
        short baseY = this.y;
        int spacing = this.rowHeight;
        // drawY starts activeCount rows below y and moves up one row per entry.
        int drawY = baseY + activeCount * spacing;
        int fadeWindow = 7920;
        int fadeAge = 26400;

        while (head != this.writeIndex) {
            tb = this.entryTexts[head];
            // fadeLeftover is 0 until age 26400 and reaches 7920 at expiry. lerpInt maps it from
            // alpha 255 toward 0 over fadeWindow.
            int elapsed = this.clock - this.entryTimes[head] - fadeAge;
            int fadeLeftover = Math.max(elapsed, 0);
            int alpha = AppUtil.lerpInt(255, 0, fadeLeftover, fadeWindow);
            color = this.entryColors[head];
            tb.setColor(Drawable.withAlpha(color, alpha, 0));
            tb.draw(rightEdge, drawY, 2);
            drawY -= spacing;
            head = (head + 1) % 8;
        }
    }
}
