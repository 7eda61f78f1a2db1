package game.assets;

import app.util2.TextBuilder;
import mojo.Drawable;
import mojo.Entity;

/**
 * A piece of text laid out by its TextLayout (createRenderer) and drawn as one picture. The flags
 * of setText go to layoutText: 0x10 centres the lines, 0x02 aligns them right.
 */
public abstract class TextBlock extends Drawable {
  public float left, top, right, bottom, originY;
  public TextLayout source;

  // the GL program drawing the glyphs; null draws with the default one
  public Entity shader;

  public abstract void setLayout(TextLayout layout);

  public abstract TextBlock layoutText(char[] text, int length, int flags);

  public final TextBlock setText(int flags, String text) {
    // Goes through the shared charBuffer, as measureString does.
    TextBuilder cb = TextLayout.charBuffer;

    cb.length = 0;
    cb.appendObject(text);

    return layoutText(cb.chars, cb.length, flags);
  }

  public final TextBlock setText(char[] text, int length, int flags) {
    return layoutText(text, length, flags);
  }

  public final TextBlock setText(TextBuilder text, int flags) {
    return layoutText(text.chars, text.length, flags);
  }

  /**
   * Sets the colour from an ARGB colour and a blend mode, as Drawable.packColor combines them.
   */
  public void setColorPair(int color, int mode) {
    setColor(packColor(color, mode));
  }
}
