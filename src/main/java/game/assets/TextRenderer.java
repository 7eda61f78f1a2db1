package game.assets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import app.util.AppUtil;
import mojo.Actor;
import mojo.Drawable;
import mojo.GameRegistry;
import mojo.PaintFont;
import mojo.TextureTarget;

public final class TextRenderer extends TextBlock {
  public TextMetrics layout;

  public final Actor quadBatch = new Actor();

  @Override
  public final void draw() {
    // Zero width means nothing was laid out.
    if (width != 0) {
      quadBatch.draw();
    }
  }

  @Override
  public final void dispose() {
    quadBatch.dispose();
  }

  @Override
  public final int getHeight() {
    return height;
  }

  public void init(TextureTarget glTexture, int width, int height) {
    this.right = this.width = width;
    this.bottom = this.height = height;

    quadBatch.update(0, 0, width, height, glTexture);
  }

  @Override
  public final int getWidth() {
    return width;
  }

  @Override
  public final void setColor(int color) {
    quadBatch.color = color;
  }

  @Override
  public final void setColorPair(int right, int bottom) {
    int fill = Drawable.packColor(right, bottom);

    quadBatch.color = fill;
  }

  @Override
  public final void setLayout(TextLayout layout) {
    this.source = this.layout = (TextMetrics) layout;
  }

  @Override
  public final TextBlock layoutText(char[] text, int length, int flags) {
    // reset state before start
    width = height = 0;
    // Disposing first keeps the old image from drawing when the text is empty.
    quadBatch.dispose();

    // don't render empty text
    if (length == 0) return this;

    // cast object to its font subclass
    PaintFont fb = (PaintFont) layout;

    // prepare object before starting
    fb.prepare();

    // cache some layout data
    fb.updateLinesCache(this, text, 0, length);

    // render text sequence to canvas
    int ls = fb.lineCount; // line count

    // retrieve the total needed size
    int width = fb.maxWidth;
    int height = fb.totalHeight;

    // text width must not be 0
    if (width != 0) {
      String glInfo = GameRegistry.glTag;

      int left, top;
      Bitmap bitmap;
      Canvas canvas;

      if ((AppUtil.counter & 2) != 0) {
        // texture of the exact text size
        left = width;

        top = height;

        bitmap = Bitmap.createBitmap(left, top, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
      } else { // power-of-two texture
        left = AppUtil.nextPowerOfTwo(width);
        top = AppUtil.nextPowerOfTwo(height);

        // Example: width 100 gives a 128-wide texture and a 101-wide bitmap. The bitmap keeps one
        // spare pixel where the texture has room.
        bitmap = Bitmap.createBitmap(Math.min(width + 1, left),
          Math.min(height + 1, top), Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);
      }

      int y = fb.firstBaseline;

      int i = 0;

      // retrieve the text sequence and color
      int[] textCache = fb.lineData;
      int[] lineCache = fb.segmentData;
      Paint p = fb.paint;

      ////
      // render the lines
      int q = 0;

      // scratch bounding box
      Rect rect = new Rect();
      int minX = Integer.MAX_VALUE;
      int maxX = 0;
      int minY = Integer.MAX_VALUE;
      int maxY = 0;

      // render to canvas
      for (int l = 0; l < ls; l++) {
        // Line records are (start, end, width, segment count). Segment records are (start, end,
        // width, state).
        int s = textCache[i++]; // char start
        int e = textCache[i++]; // char end
        int w = textCache[i++]; // line width
        int p_c = textCache[i++]; // part count

        // skip empty lines
        if (w == 0) {
          // Empty lines advance by emptyLineHeight, matching updateLinesCache.
          y += fb.emptyLineHeight;
          continue;
        }

        int lx = 0;

        // check for alignment
        if ((flags & 0x12) != 0) {
          lx = width - w >> ((flags & 0x10) != 0 ? 1 : 0);
        }

        if ((flags & 0xc0) != 0) {
          p.getTextBounds(text, s, e - s, rect);

          minX = Math.min(minX, lx + rect.left);
          minY = Math.min(minY, y + rect.top);
          maxX = Math.max(maxX, lx + rect.right);
          maxY = Math.max(maxY, y + rect.bottom);
        }

        // render to canvas
        for (int j = 0; j < p_c; j++) {
          s = lineCache[q++];
          e = lineCache[q++];
          w = lineCache[q++];
          q++; // segment state is not used here

          p.setColor(0xFFFFFFFF);

          canvas.drawText(text, s, e - s, lx, y, p);
          lx += w;
        }

        y += fb.lineAdvance;
      }

      p.getFontMetrics();
      int h = height;

      TextureTarget tex = GameRegistry.createTexture(left, top, 4);
      Bitmap image = bitmap;
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();

      tex.bind();

      // Uploads the bitmap to the texture's top-left corner. init later uses the text size, not
      // the texture size.
      GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, image);

      // Leaves no texture bound after the upload.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

      init(tex, width, h);
    }

    // finish processing
    return this;
  }
}
