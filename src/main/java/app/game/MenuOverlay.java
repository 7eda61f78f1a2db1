/*
 * Paints a full-screen dimming fill, then a column of label/value text pairs centered in the
 * viewport. labelTexts, valueTexts, width3 and height3 must be set first, and both text arrays
 * need at least labels.length entries.
 */
package app.game;

import game.assets.TextBlock;
import mojo.GameHost;
import mojo.Sprites;
import ui.widget.Widget;

public final class MenuOverlay extends Widget {
    public int[] iconIds;
    public int width3;
    public String[] labels;
    public TextBlock[] labelTexts;
    public int height3;
    public TextBlock[] valueTexts;
    public String[] values;

    @Override
    public final void paint() {
        float x = 0.0F;
        float y = 0.0F;
        int color = -872415232;
        Sprites.drawSprite(color, x, y, GameHost.viewportWidth, GameHost.viewportHeight);

        // height3 is the column's total height, so the column centers only if it matches the
        // spacing used below, as StoreScreen.buildMenu computes it.
        int startY = (GameHost.viewportHeight - this.height3) / 2;
        int startX = (GameHost.viewportWidth - this.width3) / 2;
        int count = this.labels.length;

        for (int i = 0; i < count; ++i) {
            TextBlock labelText = this.labelTexts[i];
            labelText.draw((float) startX, startY, 0);

            int labelH = labelText.getHeight();
            // Each value sits 2 px below its label, and the next label starts 12 px below the
            // value.
            int valueY = startY + labelH + 2;

            TextBlock valueText = this.valueTexts[i];
            valueText.draw((float) startX, valueY, 0);

            int valueH = valueText.getHeight();
            startY = valueY + valueH + 12;
        }
    }
}
