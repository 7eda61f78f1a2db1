/*
 * Panel drawn on the right edge of the viewport, offset pixels wide, showing a title, a value
 * line, up to ten label/value rows and an animated sprite near the bottom corner. addRow fills
 * rows as pairs of text renderers. paint lays them out top-down beneath the title and value text.
 * Commands 3 and 13 dispatch the widget's event.
 */
package app.game;

import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.GameHost;
import mojo.Sprites;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class ScrollListScreen extends Widget {
   public final TextBlock[] rows;
   public final int rowHeight;
   public final TextBlock titleText;
   public final TextBlock valueText;
   public int count;
   public int offset;
   public final Animator backdrop2;

   public ScrollListScreen() {
      TextLayout font = UiTheme.baseFont;
      // Twenty renderers hold ten rows: row r uses index 2r for its label and 2r+1 for its value.
      this.rows = new TextBlock[20];

      for(int index = 0; index < this.rows.length; ++index) {
         this.rows[index] = font.createRenderer();
      }

      this.rowHeight = font.lineHeight();
      this.titleText = UiTheme.smallFont.createRenderer();
      this.valueText = UiTheme.baseFont.createRenderer();
      this.backdrop2 = new Animator();
      this.backdrop2.playFrom(968, 0);
      this.setEnabled(true);
      this.style = LayoutParams.EMPTY;
   }

   @Override
   public final void onCommand(int command) {
      if (command == 3 || command == 13) {
         this.dispatchEvent(this.eventId, (Object)null);
      }

   }

   @Override
   public final void paint() {
      // offset is the panel width; with viewport 800 and offset 300 the panel spans x 500 to 800.
      int left = GameHost.viewportWidth - this.offset;
      Sprites.drawSprite(-1610612736, (float)left, 0.0F, (float)this.offset, (float)GameHost.viewportHeight);

      // A 44-pixel margin on each side; values are drawn at the right margin, textX + textWidth.
      int textX = left + 44;
      int textWidth = this.offset - 88;
      this.titleText.draw((float)(this.offset / 2 + left), 44, 16);
      int valueY = this.titleText.getHeight() + 44;
      this.valueText.draw((float)(this.offset / 2 + left), valueY, 16);
      // Rows start 28 pixels below the value text, and each following row moves down by line
      // height plus 14.
      int rowY = this.valueText.getHeight() + 28 + valueY;

      for(int row = 0; row < this.count; ++row) {
         int index = row * 2;
         TextBlock label = this.rows[index];
         TextBlock value = this.rows[index + 1];
         float y = (float)rowY;
         label.draw((float)textX, y, 0);
         value.draw((float)(textX + textWidth), y, 6);
         rowY += this.rowHeight + 14;
      }

      this.backdrop2.drawAt(GameHost.viewportWidth - 60 - UiTheme.itemHeight, GameHost.viewportHeight - 70);
      // Advancing after drawing steps the animation once per paint call.
      this.backdrop2.advance();
   }

   /**
    * Rows can only be appended: count only grows here, and the twenty renderers fit at most ten
    * rows.
    */
   public final void addRow(String label, int labelColor, TextBuilder value, int valueColor) {
      int row = this.count;
      ++this.count;
      int index = row * 2;
      this.rows[index].setText(0, label).setColor(labelColor);
      this.rows[index + 1].setText(value, 0).setColor(valueColor);
   }
}
