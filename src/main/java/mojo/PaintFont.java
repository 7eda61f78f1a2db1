package mojo;

import android.graphics.Paint;
import android.graphics.Typeface;
import game.assets.TextMetrics;

/**
 * TextMetrics drawn with an Android Paint in the default typeface. The text size is ascent scaled
 * by xHeight percent, the width by defaultWidth percent, and lines advance by ascent + descent
 * scaled by leading percent.
 */
public final class PaintFont extends TextMetrics {
  public Paint paint;
  public int lineAdvance, emptyLineHeight, firstBaseline;

  /**
   * Builds the paint on first use, after readDatum has set the metrics.
   */
  public final void prepare() {
    if (paint != null) return;

    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTypeface(Typeface.DEFAULT);
    p.setTextSize(ascent * xHeight / 100.0F);
    p.setTextScaleX(defaultWidth / 100.0F);

    firstBaseline = ascent;
    lineAdvance = (ascent + descent) * leading / 100;
    emptyLineHeight = lineAdvance;
    paint = p;
  }

  @Override
  public final int lineHeight() {
    prepare();
    return lineAdvance;
  }

  @Override
  public final int trailingPad() {
    return trailingPad;
  }

  @Override
  public final int emptyLineHeight() {
    prepare();
    return emptyLineHeight;
  }

  @Override
  public final int measureChars(char[] str, int pos, int len) {
    prepare();
    return (int) Math.ceil(paint.measureText(str, pos, len));
  }
}
