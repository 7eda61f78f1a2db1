package game.assets;

import app.mesh.AnimationSet;
import app.util2.TextBuilder;
import mojo.Datum;
import mojo.IntRect;

public abstract class TextLayout extends Datum {
  public static AnimationSet glyphCache;
  public static TextLayout[] layouts;

  public static final TextBuilder charBuffer = new TextBuilder(128);
  public static final IntRect measureResult = new IntRect();

  /**
   * Characters below this code point do not end a word on their own.
   */
  public int breakLimit = 0x200;

  public abstract TextBlock createRenderer();

  /**
   * Height added for each non-empty line.
   */
  public abstract int lineHeight();

  /**
   * Subtracted from the height of a trailing line.
   */
  public abstract int trailingPad();

  /**
   * Height added for each empty line.
   */
  public abstract int emptyLineHeight();

  public abstract int measureChars(char[] str, int pos, int len);

  public abstract boolean accepts(TextBlock output);

  /**
   * Non-empty lines add lineHeight, empty ones add emptyLineHeight, and an unterminated last line
   * adds lineHeight - trailingPad. Example: "ab\n\ncd" with 20, 8 and 5 gives 20+8+15 = 43. The
   * result object is shared and overwritten by the next call.
   */
  public final IntRect measure(char[] text, int length) {
    int width = 0;
    int height = 0;
    int lineHeight = lineHeight();
    int trailingPad = trailingPad();
    int emptyLineHeight = emptyLineHeight();

    // determine width
    int pos = 0;

    for (int i = 0; i < length; i++) {
      if (text[i] == '\n') {
        if (i > pos) {
          width = Math.max(width, measureChars(text, pos, i - pos));
          height += lineHeight;
        } else {
          height += emptyLineHeight;
        }

        pos = i + 1;
      }
    }

    // check for trailing line
    if (length > pos) {
      width = Math.max(width, measureChars(text, pos, length - pos));
      height += lineHeight - trailingPad;
    }

    // finish
    IntRect result = measureResult;

    result.width = width;
    result.height = height;

    return result;
  }

  /**
   * Returns the width of the string.
   */
  public int measureString(String str) {
    // Uses the shared charBuffer, so calls must not overlap.
    TextBuilder cb = charBuffer;

    cb.length = 0;
    cb.appendObject(str);

    return measureChars(cb.chars, 0, cb.length);
  }

  /**
   * Inserts line breaks so that lines fit into maxWidth where possible.
   */
  public final String wrapText(int maxWidth, String str) {
    int l = str.length();
    char[] chars = new char[l * 2];
    boolean modified = false;

    int i = 0;

    int k = 0;
    int lb = 0;
    
    for (;;) {
      boolean canBreak = false;
      boolean hasFormat = false;

      while (i < l) { // skip whitespace, keeping line breaks and format codes
        char c = str.charAt(i);

        if (c > 0x20 && c != 0x200B) { // done scanning whitespace?
          break;
        }

        canBreak |= c == '\u0020';

        i++;

        switch (c) {
          case '\n' -> {
            chars[k++] = '\n';
            // lb marks where the current output line starts in chars.
            lb = k;
          }

          case '\f' -> {
            chars[k++] = '\f';
            chars[k++] = str.charAt(i++);
            hasFormat = true;
          }
        }
      }

      if (i >= l) {
        break;
      }

      int j = i + 1;

      // scan word to be copied
      for (; j < l; j++) {
        char c = str.charAt(j);

        if (c == '\f') {
          hasFormat = true;
          j++;
          continue;
        }

        if (c > 0x20 && c != 0x200B) {
          // A hyphen ends the word and stays attached to it.
          if (c == '-') {
            j++;
            break;
          }
        } else {
          break;
        }

        // The listed characters, and anything below breakLimit, continue the current word. Any
        // other character ends the word after itself.
        if (c < breakLimit || "\u3001\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(c) != -1) {
          continue;
        }

        break;
      }

      int start = k;

      // Any run of spaces collapses to one space. Other skipped whitespace is dropped, except
      // newlines and format codes.
      if (canBreak) {
        chars[start++] = '\u0020';
      }

      str.getChars(i, j, chars, start);

      int end = start + (j - i);
      int width;

      if (modified || hasFormat) {
        int len = end - lb;
        TextBuilder cb = charBuffer;

        cb.length = 0;
        cb.ensureCapacity(len);
        cb.length = len;

        char[] tc = cb.chars;
        int d = 0;

        // copy to temp string without format codes
        for (int s = lb; s < end; s++) {
          char c = chars[s];

          if (c == '\f') {
            s++;
          } else {
            tc[d++] = c;
          }
        }

        cb.ensureCapacity(d);
        cb.length = d;
        width = measureChars(cb.chars, 0, d);
      } else {
        width = measureChars(chars, lb, end - lb);
      }

      if (width > maxWidth) { // line wrap before word
        if (lb != k) { // line wrap
          // add a newline to the string
          chars[k++] = '\n';
          lb = k;
        }
        // A word wider than maxWidth on an empty line is kept whole, unbroken; its line still
        // starts at it, so the next word wraps after it.

        // On a wrap the word is copied from k, which overwrites the space that was inserted before
        // it.
        str.getChars(i, j, chars, k);
        k += j - i;
        modified = false;
      } else {
        k = end;
      }

      // toggle bit if metadata embedded in word
      modified |= hasFormat;
      i = j;
    }

    return new String(chars, 0, k);
  }
}
