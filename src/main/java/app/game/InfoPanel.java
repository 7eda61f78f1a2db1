/*
 * Draws a fixed-width info panel: a translucent backdrop whose colour changes when highlighted, a
 * page marker whose frame comes from count, an optional caption, header and footer text, and a
 * centred row of count tier markers. paint lays everything out from the widget's x, y and width,
 * and it needs headerSprite and footerSprite to be non-null, plus captionSprite whenever caption
 * is set.
 */
package app.game;

import game.assets.TextBlock;
import app.mesh.TileMap;
import mojo.IntRect;
import mojo.Sprites;
import game.render.ColorState;
import ui.widget.Widget;

public final class InfoPanel extends Widget {

    public int count;
    public String labelText;
    public String detailText;
    public TextBlock captionSprite;
    public String caption;
    public TextBlock footerSprite;
    public TextBlock headerSprite;
    public int pageIndex;
    public boolean highlighted;
    public int offsetY;

    @Override
    public void measure(IntRect rect, int availableWidth, int availableHeight) {
        // Fills the rect's x and y with 296 and offsetY + 78, so offsetY 300 gives 378.
        rect.x = 296;
        rect.y = offsetY + 78;
    }

    @Override
    public void paint() {
        short left = x;
        short top = y;
        Sprites.drawSprite((highlighted ? 0xCC000040 : 0xCC000000), left, top, (float) 296, (float) offsetY);
        short originX = x;
        int centerX = (width / 2) + originX;
        TileMap pageMarker = TileMap.layerCache[40];
        // The page marker frame is count - 1, so count 1 shows frame 0.
        pageMarker.cursor = count - 1;
        // Positions are 16.16 fixed point.
        ColorState params = TileMap.drawParams;
        params.translateX = centerX << 16;
        params.translateY=(top + 270) << 16;
        pageMarker.draw(params);
        if(caption != null) {
            int captionTop = top - 4;
            // Draw above the panel when there is room, otherwise below it.
            if(captionTop > captionSprite.getHeight()) {
                captionSprite.draw(centerX, captionTop, 24);
            }
            else {
                captionSprite.draw(centerX, top + 530, 16);
            }
        }

        headerSprite.draw(((float)centerX), top + 20, 16);
        footerSprite.draw(((float)centerX), top + 295, 16);
        int tier = GameController.instance.getTier();
        TileMap tierMarker = TileMap.layerCache[41];
        // Centres count markers 78 apart: count 3 starts at centerX - 78, which gives centerX -
        // 78, centerX and centerX + 78.
        int startX = centerX - (78 * (count - 1) / 2);
        int markerY = y + offsetY + 35;
        int index = 0;
        int markerX = startX;
        while(index < count) {
            // The frame depends only on tier and count, not on index, so every marker in the row
            // gets the same one: 1 when tier is at least count, else 0.
            tierMarker.cursor = (tier >= count ? 1 : 0);
            ColorState markerParams = TileMap.drawParams;
            markerParams.translateX = markerX << 16;
            markerParams.translateY = markerY << 16;
            tierMarker.draw(markerParams);
            markerX += 78;
            ++index;
        }

    }
}
