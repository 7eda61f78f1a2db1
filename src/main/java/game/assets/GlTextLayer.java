/*
 * Lays out a char array as textured quads from a FontGlyphs font into a geometry buffer shared by
 * all instances, then copies it into a per-instance vertex buffer and draws it as indexed
 * triangles. setLayout must supply the font before layoutText runs. layoutText first works out
 * per-line horizontal offsets, then walks the text emitting one quad per plain glyph or two per
 * accented glyph, sets the bounds, and grows the vertex buffer when the data no longer fits. draw
 * binds the shader, colour, texture and both buffers, while dispose frees the vertex buffer so a
 * later layout allocates a new one.
 */
package game.assets;

import androidx.fragment.app.PlayGamesCallback;
import app.util.AppUtil;
import app.util2.FragmentScreen;
import game.render.BoundingBox;
import mojo.GameRegistry;
import mojo.GeometryData;
import mojo.IntRect;
import mojo.Texture;
import mojo.TextureTarget;

public final class GlTextLayer extends TextBlock {
  /**
   * Shared result slot that is read after geometry.getBounds when any of the flag bits 0xc0 is
   * set; every instance uses the same object.
   */
  public static final BoundingBox scratchRect = new BoundingBox();
  /**
   * Created by the first constructed instance and then handed to the holder of every later
   * instance.
   */
  public static PlayGamesCallback pool;

  public final FragmentScreen bufferHolder;

  /**
   * Geometry units written by the last layout, four per quad; this is the amount uploaded to the
   * vertex buffer.
   */
  public int dataSize;

  public Texture vertexBuffer;
  public Texture indexBuffer;
  /**
   * Size the current vertex buffer was created with, rounded up to a multiple of 128; zero makes
   * the next non-empty layout reallocate.
   */
  public int capacity;

  public FontGlyphs layout;
  public TextureTarget texture;
  /**
   * Six indices per quad; zero makes draw return at once.
   */
  public int indexCount;

  public GlTextLayer() {
    if (pool == null) {
      PlayGamesCallback created = new PlayGamesCallback(22);
      Integer.numberOfTrailingZeros(AppUtil.nextPowerOfTwo(16));
      Integer.numberOfTrailingZeros(AppUtil.nextPowerOfTwo(4096));
      pool = created;
    }

    FragmentScreen holder = new FragmentScreen();
    holder.fragmentManager = pool;
    bufferHolder = holder;
  }

  @Override
  public final void draw() {
    if (indexCount == 0) return;

    GameRegistry.setProgram(shader);
    GameRegistry.setColor(color);
    GameRegistry.setSource(texture);
    GameRegistry.bindIndexBuffer(indexBuffer, 0);

    GameRegistry.bindVertexBuffer(vertexBuffer, 0);
    GameRegistry.drawIndexed(indexCount);
  }

  @Override
  public final void dispose() {
    // With capacity at zero, the next layout that emits at least one quad finds dataSize larger
    // and creates a fresh buffer.
    capacity = 0;

    FragmentScreen holder = bufferHolder;
    Texture buffer = holder.scene;

    if (buffer != null) {
      buffer.size = 0;
      buffer.handle.release();
      holder.scene = null;
    }
  }

  @Override
  public final void setLayout(TextLayout layout) {
    // The cast throws ClassCastException for any layout that is not a FontGlyphs; afterwards
    // source and layout name the same object.
    this.source = this.layout = (FontGlyphs) layout;
  }

  @Override
  public final TextBlock layoutText(char[] text, int length, int flags) {
    if (length == 0) {
      width = height = indexCount = 0;
    }

    FontGlyphs fb = layout;
    int lineAdvance = fb.lineSpacing;
    int spaceAdvance = fb.spaceWidth;
    int wordGap = fb.extraSpacing;
    int charGap = fb.letterSpacing;
    short[] rects = fb.glyphRects;
    // True only when bit 4 of the font flags is set and bit 2 is clear.
    boolean preferLatin = (fb.flags & 6) == 4;
    int lineHeight = fb.baseline + fb.descent;
    int shift = 0;
    int lineOffset = 0;
    int leftInset = 0;

    // compute line offsets (if necessary)
    if ((flags & 0x12) != 0) {
      // Bit 0x10 offsets each line by half of its leftover width (shift 1); bit 0x02 on its own
      // uses the whole leftover; with neither, every line starts at x 0.
      shift = (flags & 0x10) != 0 ? 1 : 0;
      IntRect textSize = fb.measure(text, length);

      // compute inset offset
      if (textSize.height > lineHeight) {
        leftInset = textSize.width;
        int firstLineEnd = length;

        for (int i = 0; i < length; i++) {
          if (text[i] == '\n') {
            firstLineEnd = i;
            break;
          }
        }

        // Subtraction binds before the shift: a width of 100, a first line of 60 and shift 1 give
        // (100 - 60) >> 1 = 20.
        lineOffset = leftInset - fb.measureChars(text, 0, firstLineEnd) >> shift;
      }
    }

    int baseline = fb.baseline;
    // The count is doubled when font flag 0x10 is set, leaving room for the second quad of
    // accented glyphs; four units per character match the step of k.
    int maxCharCount = length << ((fb.flags & 0x10) != 0 ? 1 : 0);
    int bufferSize = maxCharCount << 2;

    // The geometry buffer is static and only ever grows, so each layout by any instance overwrites
    // what the previous one wrote.
    if (bufferSize > FontGlyphs.sharedCapacity) {
      GeometryData sg = FontGlyphs.sharedGeometry;

      if (sg == null) {
        FontGlyphs.sharedGeometry = new GeometryData();
      } else {
        sg.release(); // release existing capacity
      }

      // Rounds up to a multiple of 128: 200 becomes 256, while 256 stays 256.
      bufferSize += 127;
      bufferSize &= ~127;

      FontGlyphs.sharedGeometry.allocate(bufferSize, 8338);
      FontGlyphs.sharedCapacity = bufferSize;
    }

    GeometryData geometry = FontGlyphs.sharedGeometry;
    int maxX = lineOffset;
    int maxY = 0;

    // populate data buffer
    int prev = -1;
    int kern = 0;
    int pendingGap = 0;
    int k = 0;
    boolean atLineStart = false;
    char nextChar;

    for (int i = 0, x = lineOffset, y = baseline; i < length;) {
      char c = text[i++];

      if (c == '\n') { // next line
        // A line holding nothing but format codes since the last newline advances by
        // paragraphSpacing instead of lineAdvance.
        y += atLineStart ? fb.paragraphSpacing : lineAdvance;

        if (leftInset != 0) {
          int b = i;

          while (b < length && text[b] != '\n') {
            b++;
          }

          // Each later line gets its own offset from its width up to the next newline, computed
          // the same way as the first line's.
          x = leftInset - fb.measureChars(text, i, b - i) >> shift;
        } else {
          x = 0;
        }

        // lineOffset ends as the smallest line start, so the width computed later spans from the
        // leftmost line to maxX.
        lineOffset = Math.min(lineOffset, x);

        // Kerning, word gap and letter spacing do not carry across a line break.
        prev = -1;
        atLineStart = true;
        kern = 0;
        pendingGap = 0;
        continue;
      }

      // format codes are not supported here: the code and its argument are skipped
      if (c == '\f') {
        // atLineStart is left unchanged, so a line made only of codes still counts as empty for
        // paragraph spacing.
        nextChar = text[i++];
        continue;
      }

      // Values at or above singleCount carry an accent index in the high 16 bits and the base
      // glyph index in the low 16 bits.
      int g_g = fb.glyphIndex(c, preferLatin);

      if (g_g == -1) { // no glyph for this character
        atLineStart = false;
        continue;
      }

      atLineStart = false;

      if (g_g == -2) { // space
        x += spaceAdvance;
        // The word gap is queued only after a glyph below kerningLimit, and it is added at the
        // next glyph only when that glyph is also below the limit; clearing pendingGap keeps
        // letter spacing from following a space.
        kern = (prev < 0 || prev >= fb.kerningLimit) ? 0 : wordGap;
        prev = -1;
        pendingGap = 0;

        continue;
      }

      int gc = 0xFFFF & g_g;

      if (gc < fb.kerningLimit && kern > 0) {
        x += kern;
        kern = 0;
      }

      // Letter spacing queued by the previous glyph is added here, so it falls between glyphs and
      // never after the last one.
      x += pendingGap;

      // render base glyph
      if (g_g < fb.singleCount) { // glyph without accent
        int gx = x + fb.kerning(prev, g_g);

        prev = g_g;
        // glyphTable holds two shorts per glyph, a rise above the baseline and a rect index; the
        // index is scaled by four to reach the four rect values.
        g_g *= 2;
        short g_w = fb.glyphTable[g_g];
        g_g = fb.glyphTable[1 + g_g] << 2;

        short gl = rects[g_g];
        short gt = rects[g_g + 1];
        short gr = rects[g_g + 2];
        short gb = rects[g_g + 3];
        int gy = y - g_w;

        fb.emitGlyph(geometry, k, gx, gy, gl, gt, gr, gb, 0xFFFFFFFF);

        // The third rect value also serves as the advance, so the pen moves to the glyph's right
        // edge.
        x = gx + gr;
        k += 4;

        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
      } else { // glyph with accent
        int s = g_g >> 16;

        g_g &= 0xFFFF;

        int gx = x + fb.kerning(prev, g_g);
        prev = g_g;

        int baseRight;
        int baseY;

        // render base part
        {
          g_g *= 2;
          short g_w = fb.glyphTable[g_g];
          g_g = fb.glyphTable[1 + g_g] << 2;

          short gl = rects[g_g];
          short gt = rects[g_g + 1];
          short gr = rects[g_g + 2];
          short gb = rects[g_g + 3];
          int gy = y - g_w;

          baseRight = gr;
          baseY = gy;

          fb.emitGlyph(geometry, k, gx, gy, gl, gt, gr, gb, 0xFFFFFFFF);
        }

        // render accent part, centred over the base part
        {
          s *= 2;

          short g_w = fb.glyphTable[s];
          s = fb.glyphTable[1 + s] << 2;

          short gl = rects[s];
          short gt = rects[s + 1];
          short gr = rects[s + 2];
          short gb = rects[s + 3];

          // Example: a base width of 10 and an accent width of 4 place the accent (10 - 4) / 2 = 3
          // units right of gx plus accentOffsetX, offset vertically from the base's y by
          // accentOffsetY minus its own rise.
          fb.emitGlyph(geometry, k + 4, (baseRight - gr) / 2.0F + (gx + fb.accentOffsetX),
            baseY + fb.accentOffsetY - g_w, gl, gt, gr, gb, 0xFFFFFFFF);
        }

        // Only the base width advances the pen; the accent adds nothing.
        x = gx + baseRight;
        k += 8;

        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
      }

      pendingGap = charGap;
    }

    // determine bounding size
    int w = maxX - lineOffset;
    // maxY is the baseline of the lowest line that has a glyph; with no glyph drawn, the height
    // stays 0.
    int h = maxY == 0 ? 0 : maxY + fb.descent;
    TextureTarget tex = fb.texture;

    k >>= 2; // <-- number of glyph quads

    if ((flags & 0xc0) != 0) {
      BoundingBox rect = scratchRect;

      geometry.getBounds(k << 2);
      this.left = rect.left;
      this.top = rect.top;
      this.right = rect.right;
      this.bottom = rect.bottom;
      // originY becomes the distance from the top of the bounds to the first baseline.
      this.originY = baseline - this.top;
    } else {
      this.left = this.top = 0;
      this.right = w;
      this.bottom = h;
      this.originY = baseline;
    }

    // check for bounding size override
    if ((flags & 0x80) != 0) {
      int wx = (int) (this.right - this.left);
      int hx = (int) (this.bottom - this.top);

      // Geometry shifts by the negative bounds origin so the box starts at (0, 0), and width and
      // height then take the box size.
      if (wx != w || hx != h) { // move geometry to origin
        geometry.translate(-this.left, -this.top, k << 2);

        this.left = this.top = 0;

        this.right = w = wx;
        this.bottom = h = hx;
      }
    }

    width = w;
    height = h;
    texture = tex;

    this.dataSize = k << 2;

    // upload data to GPU
    if (this.dataSize > capacity) {
      FragmentScreen holder = bufferHolder;
      Texture buffer = holder.scene;

      if (buffer != null) {
        buffer.size = 0;
        buffer.handle.release();
        holder.scene = null;
      }

      capacity = dataSize + 127 & ~127;
      vertexBuffer = holder.scene = GameRegistry.createBuffer(capacity, 8338);
    }

    indexCount = k * 3 * 2;

    if (indexCount > 0) {
      // A new index buffer for k quads is created on every non-empty layout, and dataSize units
      // are uploaded from the start of the shared geometry.
      indexBuffer = GameRegistry.createIndexBuffer(k);
      vertexBuffer.upload(geometry, 0, 0, dataSize);
    }

    return this;
  }
}
