/*
 * Debug-style overlay showing the touch zones. It draws three translucent bands: 0..splitX,
 * splitX..mid-screen, and the right half. splitX comes from GameScreen2.input.lastStatTick. Each
 * band is labelled with localized text from four renderers that the constructor builds with fixed
 * colours.
 */
package app.game;

import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.Base;
import mojo.GameHost;
import mojo.Drawable;
import mojo.Sprites;
import ui.widget.Widget;

public final class TapZoneOverlay extends Widget {
    public static TapZoneOverlay instance;
    public final TextBlock gesturePaint;
    public final TextBlock leftPaint;
    public final TextBlock rightPaint;
    public final TextBlock tapZonePaint;

    public TapZoneOverlay() {
        TextLayout defaultTextStyle = UiTheme.smallFont;
        tapZonePaint = defaultTextStyle.createRenderer();
        defaultTextStyle = UiTheme.baseFont;
        leftPaint = defaultTextStyle.createRenderer();
        defaultTextStyle = UiTheme.baseFont;
        rightPaint = defaultTextStyle.createRenderer();
        defaultTextStyle = UiTheme.baseFont;
        gesturePaint = defaultTextStyle.createRenderer();
        TextBlock tztl = tapZonePaint;
        tztl.setColor(-16777216);
        tztl = leftPaint;
        tztl.setColor(-256);
        tztl = rightPaint;
        tztl.setColor(-16711681);
        tztl = gesturePaint;
        tztl.setColor(-65281);
        tapZonePaint.setText(0, Base.NLS("TAP ZONES"));
        leftPaint.setText(0, Base.NLS("LEFT"));
        rightPaint.setText(0, Base.NLS("RIGHT"));
        gesturePaint.setText(0, Base.NLS("GESTURES"));
    }

    @Override
    public final void paint() {
        int splitX = GameScreen2.input.lastStatTick;
        int viewW = GameHost.viewportWidth;
        int midX = viewW / 2;
        // All three bands use alpha 64, so they share the same translucency.
        int c0 = Drawable.withAlpha(0xFFFF00, 64, 1);
        Sprites.drawSprite(c0, 0.0F, 0.0F, splitX, GameHost.viewportHeight);
        c0 = Drawable.withAlpha(0xFFFF, 64, 1);
        Sprites.drawSprite(c0, splitX, 0.0F, midX - splitX, GameHost.viewportHeight);
        c0 = Drawable.withAlpha(0xFF00FF, 64, 1);
        Sprites.drawSprite(c0, midX, 0.0F, midX, GameHost.viewportHeight);
        // The title is drawn twice, the second copy 4 px right and down in another colour. The
        // colour is set again first because the previous paint left the second one.
        Drawable tztl = this.tapZonePaint;
        tztl.setColor(-16777216);
        tztl.draw(midX, 20.0F, 16);
        tztl.setColor(805306368);
        tztl.draw(midX + 4, 24.0F, 16);
        Drawable leftPaint = this.leftPaint;
        Drawable rightPaint = this.rightPaint;
        int lineY = GameHost.viewportHeight / 2 - 50;
        boolean wide = UiTheme.wideLayout;
        // In the wide layout the two labels sit 22 px either side of the split line. Otherwise
        // each is centred in its band.
        if (wide) {
            leftPaint.draw(splitX - 22, (float)lineY, 2);
            rightPaint.draw(splitX + 22, (float)lineY, 1);
        } else {
            leftPaint.draw((float) (splitX / 2), (float) lineY, 16);
            rightPaint.draw((float) ((midX + splitX) / 2), (float) lineY, 16);
        }
        // Centred in the right half. Example: a 1280-px view puts it at 960.
        this.gesturePaint.draw((float) ((midX / 2) + midX), (float) lineY, 16);
    }

    @Override
    public final void onDetach() {}
}
