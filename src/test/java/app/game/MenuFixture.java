package app.game;

import app.mesh.AnimationSet;
import app.util.AppUtil;
import mojo.Activity;
import mojo.Actor;
import mojo.Datum;
import mojo.GameHost;
import mojo.PaintFont;
import mojo.Platform;
import mojo.ScreenTransition;
import ui.widget.LayoutParams;
import ui.widget.Widget;

/** What the loader leaves for the menus: fonts, theme, images, the host and the click sound. */
public final class MenuFixture {
    /** The AppUtil slot table as GameLoop.workStart sets it up, with n handles. */
    public static void resetSlots(int n) {
        AppUtil.slotCount = 0;
        AppUtil.slotValues = new int[n];
        AppUtil.handleToSlot = new short[n];
        AppUtil.freeSlots = new short[n];
        for (short handle = 0; handle < n; handle++) {
            AppUtil.handleToSlot[handle] = -1;
            AppUtil.freeSlots[handle] = handle;
        }
    }

    /**
     * A new GameController whose stored values read 0: each is XORed with the key the other tests
     * leave, and the slot table holds the bare key.
     */
    public static void newController() {
        GameController.instance = new GameController();
        AppUtil.handleToSlot = new short[1];
        AppUtil.slotValues = new int[] { AppUtil.xorKey };
    }

    public static GameApp install() {
        GameHost.viewportWidth = 800;
        GameHost.viewportHeight = 480;
        GameHost.inputCounter = 200000;
        Platform.flags = 0;
        MusicPlayer.musicEnabled = 0;
        PaintFont font = new PaintFont();
        font.ascent = 20;
        font.descent = 5;
        font.leading = font.xHeight = font.defaultWidth = 100;
        font.lineData = new int[64];
        font.segmentData = new int[64];
        UiTheme.smallFont = UiTheme.boldFont = UiTheme.baseFont = UiTheme.altFont = font;
        UiTheme.footerFont = UiTheme.iconFont = UiTheme.hintFont = font;
        UiTheme.layout = new LayoutParams();
        UiTheme.applyTheme();
        new UiTheme(0);
        AnimationSet images = new AnimationSet();
        images.frameCache = new Actor[64];
        for (int i = 0; i < 64; i++) {
            images.frameCache[i] = new Actor();
            images.frameCache[i].width = images.frameCache[i].height = 32;
        }
        Actor.imageSet = images;
        Datum.table = new Datum[2048];
        Datum.table[1191] = new SoundEffect();
        GameApp app = new GameApp();
        GameApp.instance2 = app;
        GameHost.transition = new ScreenTransition();
        return app;
    }

    /** A touch at the widget's centre, down and up, as GameLoop hands it to the screen. */
    public static void tap(Activity screen, Widget w) {
        screen.pointerDown(w.x + w.width / 2, w.y + w.height / 2);
        screen.pointerUp(w.x + w.width / 2, w.y + w.height / 2);
    }
}
