/*
 * Shows a full-screen background asset with a bottom text band that pages through localized
 * strings. readDatum must fill assetId and pages before onEnter, which loads the background,
 * computes the shared viewport transform, creates the shared titleFont renderer on first use and
 * shows the first page. Key code 13 or a pointer release advances the page and closes the screen
 * after the last one, and key code 2 closes it at once. Input is ignored until scaledHeight has
 * moved 30 past its value at entry. onExit disposes the background.
 */
package app.game;

import game.assets.TextBlock;
import game.assets.TextLayout;
import game.render.ColorState;
import mojo.Activity;
import mojo.Actor;
import mojo.Assets;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.Sprites;

public final class IntroScreen extends Activity {
    /**
     * Static, so all instances share one transform; updateTransform overwrites it whenever a
     * screen enters or is resized.
     */
    public static final ColorState viewport = new ColorState();
    public static TextBlock titleFont;

    public int assetId;
    public String[] pages;
    public Actor background;
    public int pageIndex;
    /**
     * Holds the scaledHeight value taken at entry; both input handlers compare against it for
     * their 30-unit guard.
     */
    public int openedAt;

    @Override
    public final void onEnter() {
        openedAt = GameHelpers.scaledHeight();
        background = Assets.load(assetId);
        updateTransform();

        if (titleFont == null) {
            titleFont = UiTheme.baseFont.createRenderer();
        }

        // Starting at -1 makes nextPage's increment land on page 0.
        pageIndex = -1;
        nextPage();
    }

    @Override
    public final void onPause() {
    }

    /**
     * Returns false once pageIndex passes the last page; pageIndex then stays at pages.length and
     * the shown text is unchanged.
     */
    public final boolean nextPage() {
        pageIndex++;
        if (pageIndex >= pages.length) {
            return false;
        }
        // Wraps at 90% of the viewport width, but never narrower than 960. An 800 px viewport
        // gives 720, which is raised to 960; a 1920 px viewport gives 1728.
        int wrapWidth = Math.max((GameHost.viewportWidth * 90) / 100, 960);
        TextLayout font = titleFont.source;
        String wrapped = font.wrapText(wrapWidth, pages[pageIndex]);
        titleFont.setText(16, wrapped);
        return true;
    }

    // Scales the background to cover the screen and centers it
    public final void updateTransform() {
        int scrW = GameHost.viewportWidth;
        int scrH = GameHost.viewportHeight;
        int imgW = background.width;
        int imgH = background.height;

        // Both scales are 16.16 fixed point, and the larger one lets the image cover both
        // dimensions. For a 1280x720 screen and a 640x480 image, scaleX is 2.0 and scaleY is 1.5,
        // so 2.0 wins. The image becomes 1280x960 and offsetY is -120, which crops 120 px from the
        // top and the bottom.
        int scaleX = (scrW << 16) / imgW;
        int scaleY = (scrH << 16) / imgH;
        int scale = Math.max(scaleX, scaleY);

        int finalW = imgW * scale >> 16;
        int finalH = imgH * scale >> 16;

        int offsetX = (scrW - finalW) / 2;
        int offsetY = (scrH - finalH) / 2;

        viewport.scaleX = scale;
        viewport.skewY = 0;
        viewport.skewX = 0;
        viewport.scaleY = scale;
        viewport.translateX = offsetX << 16;
        viewport.translateY = offsetY << 16;
    }

    @Override
    public final void onSizeChanged() {
        if (background == null) {
            return;
        }
        updateTransform();
    }

    @Override
    public final void keyReleased(int modifiers, int keyCode) {
        int now = GameHelpers.scaledHeight();
        if (now - openedAt < 30) {
            return;
        }

        // Key 13 closes only when no page is left. Key 2 is checked on its own and always closes.
        if (keyCode == 13 && !nextPage()) {
            close();
        }

        if (keyCode == 2) {
            close();
        }
    }

    @Override
    public final void close() {
        // Listeners get event 0 before the parent close runs.
        dispatchEvent(0, null);
        super.close();
    }

    @Override
    public final void onExit() {
        background.dispose();
        background = null;
    }

    @Override
    public final void readDatum(BitStreamReader in) {
        assetId = in.readShort();
        pages = Base.NLS(in.readStrings());
    }

    @Override
    public final void render() {
        Actor actor = background;
        ColorState vp = viewport;

        // Filtering is switched on only when the scale is not exactly 1.0. The previous setting is
        // restored right after the background draw, so the band and text keep it.
        boolean hasScale = vp.scaleX != 65536;
        boolean saved = GameRegistry.setFiltering(hasScale);

        GameRegistry.setTransform(vp);
        actor.draw();
        GameRegistry.setFiltering(saved);

        // The band is the text height plus 40, which leaves 20 px above and below the text, and it
        // sits against the bottom edge.
        int overlayH = titleFont.getHeight() + 40;
        int overlayY = GameHost.viewportHeight - overlayH;
        float overlayX = 0.0F;

        Sprites.drawSprite(-1442840576, overlayX, overlayY, GameHost.viewportWidth, overlayH);
        int textX = GameHost.viewportWidth / 2;
        int textY = overlayY + 20;
        // textX is the horizontal middle of the viewport, and the same 16 option is passed to draw
        // as to setText in nextPage.
        titleFont.draw(textX, textY, 16);
    }

    @Override
    public final void onPointerUp(int x, int y) {
        int now = GameHelpers.scaledHeight();
        if (now - openedAt < 30) {
            return;
        }
        if (!nextPage()) {
            close();
        }
    }
}
