/*
 * End-of-match panel. showOutcome() sets a win or lose title and clip and clears the rows;
 * addLine() then fills key and value rows. paint() draws a dimmed 450-pixel panel centred in the
 * viewport, the clip, a pulsing title above the panel and the rows. Commands 3 and 13, or a
 * pointer release inside the widget, close it.
 */
package app.game;

import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.assets.TextLayout;
import game.render.PiecewiseCurve;
import game.render.Transform2D;
import mojo.Base;
import mojo.Datum;
import mojo.Drawable;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.Sprites;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class ResultScreen extends Widget {
  /**
   * Shared scratch matrix holding the title's current scale.
   */
  public static final Transform2D tmpColor = new Transform2D();

  public int lineCount;
  public final Animator textBuffer;
  public final TextBlock titleLine;
  public final TextBlock[] lineSlots;
  public int panelHeight;
  public final int lineGap;

  {
    textBuffer = new Animator();
  }

  public ResultScreen() {
    setEnabled(true);
    this.style = LayoutParams.EMPTY;
    titleLine = UiTheme.smallFont.createRenderer();

    TextLayout lay = UiTheme.baseFont;
    // Six rows are preallocated, with each key at an even index and its value at the next odd one.
    TextBlock[] slots = new TextBlock[6 * 2];
    for (int i = 0; i < 6; i++) {
      int row = i * 2;
      slots[row] = lay.createRenderer();
      slots[row + 1] = lay.createRenderer();
    }
    lineSlots = slots;
    lineGap = lay.lineHeight();
  }

  @Override
  public final void onCommand(int commandId) {
    switch (commandId) {
      default:
        break;
      case 3:
      case 13: {
        // Closing notifies the host menu, detaches the widget, then dispatches event 2.
        GameHost.instance.dispatchMenuEvent();
        detach();
        dispatchEvent(2, null);
        break;
      }
    }
  }

  @Override
  public final void paint() {
    final int panelWidth = 450;
    int panelX = (GameHost.viewportWidth - panelWidth) / 2;
    int panelY = (GameHost.viewportHeight - panelHeight) / 2;
    Sprites.drawSprite(0xA0000000, panelX, panelY, panelWidth, panelHeight);

    final int centerX = panelX + (panelWidth >> 1);

    Animator buf = textBuffer;
    buf.advance();
    buf.drawAt(centerX, panelY);

    // The title pulses: inputCounter wraps modulo the curve's length in screen units, and the
    // curve's value times 1.4 becomes the scale.
    PiecewiseCurve curve = (PiecewiseCurve) Datum.table[10];
    int duration = GameHelpers.toScreenUnits(curve.lastKey);
    float scale = curve.interpolate(GameHelpers.toFloatUnits(GameHost.inputCounter % duration)) * 1.4f;

    Transform2D base = tmpColor;
    base.m00 = scale;
    base.m01 = 0;
    base.m10 = 0;
    base.m11 = scale;

    TextBlock title = titleLine;
    int tx = -(title.width >> 1);
    int ty = -title.height;

    Transform2D offset = Drawable.sharedTransform;
    offset.m00 = base.m00;
    offset.m01 = base.m01;
    offset.m10 = base.m10;
    offset.m11 = base.m11;
    // Scales the anchor (-width/2, -height) and places it at centerX, 70 pixels above the panel;
    // e.g. width 200 at scale 1.4 gives centerX - 140.
    offset.m02 = base.m01 * ty + base.m00 * tx
        + base.m02 + centerX;
    offset.m12 = base.m11 * ty + base.m10 * tx
        + base.m12 + (panelY - 70);
    GameRegistry.setTransform(offset);

    title.draw();

    final int innerPadding = 20;
    int valueX = panelX + 430;
    int rowY = panelY + 110;

    int numRows = lineCount;
    for (int i = 0; i < numRows; i++) {
      int slot = i * 2;
      TextBlock key = lineSlots[slot];
      TextBlock value = lineSlots[slot + 1];

      // Keys sit 20 pixels in from the left edge and values at 430, each with its own alignment
      // code; rows start 110 pixels down, lineGap + 14 apart.
      key.draw(panelX + innerPadding, rowY, 5);
      value.draw(valueX, rowY, 6);
      rowY += lineGap + 14;
    }
  }

  public final void addLine(final String key, int keyColor,
      TextBuilder valueText, int valueColor) {
    // Post-increment claims the next free row and grows the count in one step.
    int i = lineCount++;
    int slot = i * 2;

    TextBlock[] slots = lineSlots;
    TextBlock keyLine = slots[slot];
    TextBlock valueLine = slots[slot + 1];

    String clamped = key;
    keyLine.setText(0, clamped).setColor(keyColor);
    valueLine.setText(valueText, 0).setColor(valueColor);
  }

  @Override
  public final void onPointerUp(int x, int y) {
    // A release inside the widget acts as command 13.
    if (contains(x, y))
      onCommand(13);
  }

  public final void showOutcome(boolean victory) {
    Animator anim = textBuffer;
    TextBlock title = titleLine;

    if (victory) {
      String win = "VICTORY!";
      title.setText(0, Base.NLS(win));
      title.setColor(0xFFFFFFFF);
      anim.playClip(1384);
    }
    else {
      String lose = "DEFEAT!";
      title.setText(0, Base.NLS(lose));
      title.setColor(0xFF000000);
      anim.playClip(1365);
    }

    // Emptying the row count makes the next addLine calls start from the top row.
    lineCount = 0;
  }
}
