package game.assets;

import java.text.Normalizer;
import mojo.BitStreamReader;
import mojo.GeometryData;
import mojo.TextureTarget;

/**
 * Glyph-atlas font: each glyph is a rectangle of one sprite of the "font" AnimationSet
 * (TextLayout.glyphCache), drawn as quads by GlTextLayer. A character missing from the atlas may be
 * drawn as its base letter with an accent glyph over it.
 */
public final class FontGlyphs extends TextLayout {
  public static GeometryData sharedGeometry;
  public static int sharedCapacity;

  public int lineSpacing, spaceWidth, extraSpacing, letterSpacing, paragraphSpacing;
  public int baseline, descent, flags, kerningLimit, singleCount, accentOffsetX, accentOffsetY;

  /**
   * The characters of the glyphs, glyph i showing chars.charAt(i).
   */
  public String chars;

  // four shorts per rectangle: x, y, width, height in atlas pixels
  public short[] glyphRects;

  // two shorts per glyph: its top above the baseline, and its rectangle index
  public short[] glyphTable;

  // three shorts per pair: previous glyph, next glyph, added advance
  public short[] kerningPairs;

  public TextureTarget texture;

  @Override
  public final TextBlock createRenderer() {
    GlTextLayer e = new GlTextLayer();
    e.setLayout(this);
    return e;
  }

  @Override
  public final boolean accepts(TextBlock output) {
    return output instanceof GlTextLayer;
  }

  @Override
  public final int lineHeight() {
    return lineSpacing;
  }

  @Override
  public final int trailingPad() {
    // A trailing line ends at its descent rather than at a full line spacing.
    return lineSpacing - baseline - descent;
  }

  @Override
  public final int emptyLineHeight() {
    return paragraphSpacing;
  }

  /**
   * Returns -1 for no glyph, -2 for a space, a glyph index below singleCount, or base | accent << 16
   * for a letter drawn from its decomposed form. preferLatin draws accented letters that way even
   * where the atlas has them whole.
   */
  public final int glyphIndex(char c, boolean preferLatin) {
    if (c == ' ' || c == '\u00a0') return -2;

    int g = chars.indexOf(c);

    if (g >= 0 && !preferLatin) return g;

    String parts = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);

    if (parts.length() == 2) {
      int base = chars.indexOf(parts.charAt(0));
      int accent = chars.indexOf(parts.charAt(1));

      if (base >= 0 && accent > 0) return base | accent << 16;
    }

    return g;
  }

  public final int kerning(int prev, int glyph) {
    if (prev < 0) return 0;

    short[] kp = kerningPairs;

    for (int i = 0; i < kp.length; i += 3) {
      if (kp[i] == prev && kp[i + 1] == glyph) return kp[i + 2];
    }

    return 0;
  }

  /**
   * Writes the quad of rectangle (l, t) sized r by b at (x, y), starting at vertex slot.
   */
  public final void emitGlyph(GeometryData geometry, int slot, float x, float y, short l, short t,
      short r, short b, int color) {
    float tw = texture.width, th = texture.height;

    geometry.setQuad(slot, x, y, x + r, y + b, l / tw, t / th, (l + r) / tw, (t + b) / th, color);
  }

  @Override
  public final int measureChars(char[] str, int pos, int len) {
    boolean preferLatin = (flags & 6) == 4;
    int width = 0;
    int prev = -1;
    int gap = 0;

    for (int i = pos, e = pos + len; i < e; i++) {
      int g = glyphIndex(str[i], preferLatin);

      if (g == -1) continue;

      if (g == -2) {
        width += spaceWidth;
        prev = -1;
        gap = 0;
        continue;
      }

      g &= 0xFFFF;
      width += gap + kerning(prev, g) + glyphRects[(glyphTable[g * 2 + 1] << 2) + 2];
      prev = g;
      gap = letterSpacing;
    }

    return width;
  }

  @Override
  public final void readDatum(BitStreamReader reader) {
    lineSpacing = reader.readShort();
    spaceWidth = reader.readShort();
    extraSpacing = reader.readShort();
    letterSpacing = reader.readShort();
    paragraphSpacing = reader.readShort();
    baseline = reader.readShort();
    descent = reader.readShort();
    flags = reader.readShort();
    kerningLimit = reader.readShort();
    accentOffsetX = reader.readShort();
    accentOffsetY = reader.readShort();

    // the atlas is one sprite of the "font" set, loaded before the layouts are read
    texture = glyphCache.sprites[reader.readShort()].texture;

    chars = reader.readUtf8();
    singleCount = chars.length();
    glyphRects = reader.readShortArray();
    glyphTable = reader.readShortArray();
    kerningPairs = reader.readShortArray();
  }
}
