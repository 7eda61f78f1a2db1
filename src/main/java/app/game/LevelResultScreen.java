package app.game;

import app.menu.MenuScreen;
import app.mesh.AnimatedMesh;
import mojo.IntRect;
import mojo.Sprites;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.LayoutParams;

/**
 * The hint panel of a ProximityTrigger, at the top centre of the level screen: its icon at the
 * left, then a title, a text and, for a styled hint, one row per TextTable entry.
 */
public final class LevelResultScreen extends Container {
    public AnimatedMesh icon;
    public final IntRect size = new IntRect();

    public LevelResultScreen() {
        this.layout = new BoxLayout2(8, 0);
        this.style = LayoutParams.create(0, 0);
        this.style.paddingTop = this.style.paddingBottom = this.style.paddingRight = 16;
    }

    /**
     * table may be null, for a hint without rows.
     */
    public final void setup(AnimatedMesh icon, String title, String text, TextTable table) {
        this.icon = icon;
        this.style.paddingLeft = icon != null ? 96 : 16;
        removeAll();
        LayoutParams lp = LayoutParams.EMPTY;
        MenuScreen.addText(this, title, UiTheme.baseFont, UiTheme.outlineColor, lp);
        MenuScreen.addFixedText(this, text, UiTheme.footerFont, UiTheme.selectedIndex, lp);
        if (table != null) {
            for (int i = 0; i < table.names.length; i++) {
                MenuScreen.addText(this, table.names[i] + "  " + table.values[i], UiTheme.smallFont, UiTheme.selectedIndex, lp);
            }
        }
    }

    /**
     * An open panel takes the focus, so unpausing the level drops it; one shown while the hero is
     * near does not.
     */
    public final void setOpen(boolean open) {
        setEnabled(open);
    }

    public final void reset() {
        setOpen(false);
    }

    /**
     * Sizes the panel to its content, at most the screen width less 32, and centres it at the top.
     */
    public void layout() {
        LayoutParams p = this.style;
        int padX = p.paddingLeft + p.paddingRight;
        int padY = p.paddingTop + p.paddingBottom;
        IntRect s = this.size;
        measure(s, GameScreen2.screenWidth - 32 - padX, GameScreen2.screenHeight - padY);
        setBounds((GameScreen2.screenWidth - s.x - padX) / 2, 16, s.x + padX, s.y + padY);
    }

    @Override
    public void paint() {
        Sprites.drawSprite(0xCC000000, this.x, this.y, this.width, this.height);
        if (this.icon != null) {
            this.icon.drawAt(0.0F, this.x + 48, this.y + this.height / 2, -1);
        }
        super.paint();
    }
}
