/*
 * Reads per-language vertical metrics from a stream and records lines and segments for
 * TextRenderer. updateLinesCache resets the counts, walks the text by newline and calls measureRun
 * for each non-empty line; measureRun records segments with addSegment and then the line with
 * addLine, so each line's segments follow those of the previous line in segmentData. Both arrays
 * store four ints per record, and the totals cached in totalHeight and maxWidth belong to the last
 * call.
 */
package game.assets;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.PaintFont;
import mojo.Platform;
import net.hexage.reaper.MainActivity;

public abstract class TextMetrics extends TextLayout {
  public int ascent, descent, leading, xHeight;
  public int defaultWidth, trailingPad;

  public int segmentCount;
  /**
   * Four ints per segment: start, end, width and state.
   */
  public int[] segmentData;

  public int lineCount;
  /**
   * Four ints per line: start, end, width and segment count.
   */
  public int[] lineData;

  public int totalHeight, maxWidth;

  @Override
  public final TextBlock createRenderer() {
    TextRenderer e = new TextRenderer();
    e.source = e.layout = this;
    return e;
  }

  @Override
  public final boolean accepts(TextBlock output) {
    return output instanceof TextRenderer;
  }

  /**
   * Appends one record and doubles the array when it is full; the array must start non-empty,
   * since doubling an empty one leaves no room.
   */
  public final void addSegment(int start, int end, int width, int state) {
    int i = segmentCount++ << 2;

    if (i >= segmentData.length) {
      int[] grown = new int[segmentData.length << 1];
      int length = segmentData.length;
      MainActivity activity = Platform.activity;
      System.arraycopy(segmentData, 0, grown, 0, length);
      segmentData = grown;
    }

    segmentData[i] = start;
    segmentData[i + 1] = end;
    segmentData[i + 2] = width;
    segmentData[i + 3] = state;
  }

  public final void addLine(int start, int end, int width, int count) {
    int i = lineCount++ << 2;

    if (i >= lineData.length) {
      int[] grown = new int[lineData.length << 1];
      int length = lineData.length;
      MainActivity activity = Platform.activity;
      System.arraycopy(lineData, 0, grown, 0, length);
      lineData = grown;
    }

    lineData[i] = start;
    lineData[i + 1] = end;
    lineData[i + 2] = width;
    lineData[i + 3] = count;
  }

  @Override
  public final void readDatum(BitStreamReader reader) {
    String lang = AppUtil.logTag;
    int variants = reader.readShort();

    for (int v = 0; v < variants; v++) {
      // Shifting by one places the six presence bits at positions 1 through 6; fields that are
      // absent default to 0 or 100.
      int flags = reader.readBits(6) << 1;
      String matchedLang = ((flags & (1 << 1)) != 0) ? reader.readAscii() : null;

      int a = reader.readByte();
      int d = (flags & (1 << 2)) != 0 ? reader.readByte() : 0;
      int l = (flags & (1 << 3)) != 0 ? reader.readByte() : 100;
      int x = (flags & (1 << 4)) != 0 ? reader.readByte() : 100;
      int s = (flags & (1 << 5)) != 0 ? reader.readByte() : 0;
      int dw = (flags & (1 << 6)) != 0 ? reader.readUnsignedByte() : 100;

      // Only the first accepted variant is stored; later ones are still read so the stream stays
      // aligned.
      if (ascent <= 0) {
        // check if language matches
        if (matchedLang != null && !Platform.matchesLocale(lang, matchedLang) && v + 1 != variants) {
          continue;
        }

        ascent = a;
        descent = d;
        leading = l;
        xHeight = x;
        trailingPad = s;
        defaultWidth = dw;
      }
    }

    // set line break cap if necessary
    if ("ko".equals(lang) || "ru".equals(lang)) {
      // With breakLimit at Integer.MAX_VALUE, wrapText keeps every non-space character inside a
      // word, so lines break only at whitespace or after hyphens.
      breakLimit = Integer.MAX_VALUE;
    }
  }

  public final int measureRun(boolean justFind, char[] text, int start, int end, int state) {
    int width = 0;
    int segmentCount = 0;
    int i = start;

    // With justFind false, the whole range becomes one segment and i jumps to end, so the
    // form-feed scan below never runs.
    if (justFind == false) {
      width = measureChars(text, i, end - i);
      addSegment(i, end, width, state);
      segmentCount++;
      i = end;
    }

    while (i < end) {
      int c = -1;

      for (int j = i; j < end; j++) {
        if ('\f' == text[j]) {
          c = j;
          break;
        }
      }

      if (c != -1) { // found potential command
        if (c > i) { // advance string to commands
          int w = measureChars(text, i, c - i);
          addSegment(i, c, w, state);
          segmentCount++;
          width += w;
        }

        // adjust state
        state = text[c + 1] - '0';
        i = c + 2;
      } else { // finish remaining string
        int w = measureChars(text, i, end - i);
        addSegment(i, end, w, state);
        i = end;

        segmentCount++;
        width += w;

        break;
      }
    }

    this.addLine(start, end, width, segmentCount);

    // Width sits in the low 16 bits and state above it; the caller masks them apart, so widths
    // must stay below 65536.
    return width | (state << 16);
  }

  /**
   * Height adds lineAdvance per non-empty line and emptyLineHeight per empty one, then subtracts
   * trailingPad once; for example, "ab\n\ncd" with 20, 8 and 5 gives 20 + 8 + 20 - 5 = 43. This
   * object must be a PaintFont.
   */
  public void updateLinesCache(TextRenderer laidOut, char[] text, int pos, int length) {
    PaintFont font = (PaintFont) this;

    font.prepare();
    int lineAdvance = font.lineAdvance;
    font.prepare();
    int trailingPad = font.trailingPad;
    font.prepare();
    int emptyLineHeight = font.emptyLineHeight;

    lineCount = 0;
    segmentCount = 0;

    int state = 0;
    int width = 0;
    int height = 0;
    int l = pos; // line start position
    int e = pos + length; // end of string
    int i = l;

    while (i < e) {
      char c = text[i];

      // detect flow control character
      if (c == '\n') {
        if (i > l) { // non-empty line
          int r = measureRun(false, text, l, i, state);
          width = Math.max(width, r & 0xFFFF);
          height += lineAdvance;
          // The state at the end of one line carries into the next line.
          state = (r >> 16) & 0xFF; // <-- last state
        } else { // empty line
          this.addLine(l, i, 0, 0);
          height += emptyLineHeight;
        }

        l = i + 1;
      }

      i++;
    }

    // finish remaining line
    if (e > l) {
      int r = measureRun(false, text, l, e, state);
      width = Math.max(width, r & 0xFFFF);
      height += lineAdvance;
    }

    // cache result bounds
    this.totalHeight = height - trailingPad;
    this.maxWidth = width;
  }
}
