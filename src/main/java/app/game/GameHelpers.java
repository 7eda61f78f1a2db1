/*
 * Static helpers for building UI pieces: attached skin widgets, icon cards with cached text
 * labels, and padded layout params. Also converts between GameHost.inputCounter counts and smaller
 * units at a fixed ratio of 264 counts per unit (7920/30). The static fields are shared scratch
 * objects. textureCache is reused by callers such as ScoreLabel, and rgbWeights holds the Rec. 601
 * luma weights repeated for three rows.
 */
package app.game;

import app.menu.MenuScreen;
import app.util.AppUtil;
import app.util2.ObjectMap;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.render.ColorState;
import game.render.ColorValue;
import game.render.Transform2D;
import mojo.GameHost;
import mojo.IntRect;
import mojo.Platform;
import mojo.Actor;
import net.hexage.reaper.MainActivity;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public abstract class GameHelpers {
    public static final TextBuilder textureCache;
    public static final ColorState vecA;
    public static final ColorState vecB;
    public static final ColorValue matrixPool;
    public static final float[] rgbWeights;
    public static final Transform2D colorWork;

    static {
		textureCache = new TextBuilder(64);
		vecA = new ColorState();
		new ColorState();
		new ColorState();
		vecB = new ColorState();
		new IntRect();
		matrixPool = new ColorValue();
        rgbWeights = (new float[]{0.299F, 0.587F, 0.114F, 0.299F, 0.587F, 0.114F, 0.299F, 0.587F, 0.114F});
        colorWork = new Transform2D();
    }

    public static BlankWidget createAttachedSprite(int skinId, Widget parent, int stateCount) {
        BlankWidget skin = new BlankWidget();
        // The skin id and state count are carried in the anchor fields. The widget is returned
        // even when there is no parent to attach it to.
        skin.anchorX = skinId;
        skin.anchorY = stateCount;
        skin.spanX = -1;
        skin.spanY = UiTheme.alphaMask;
        if (parent != null) {
            parent.skin = skin;
        }
        return skin;
    }

    public static LabelledIcon createNamedLabel(MenuScreen screen, int eventId, String labelText, Actor iconSkin) {
        LabelledIcon card = new LabelledIcon();
        card.eventId = eventId;
        card.addListener(screen);
        if (iconSkin != null) {
            card.icon = iconSkin;
            card.iconStyle = -1;
            // When an icon is given, the card takes its size from the icon.
            card.width2 = iconSkin.width;
            card.height2 = iconSkin.height;
        }
        if (labelText != null) {
            card.labelStyle = UiTheme.menuTop;
            ObjectMap cache = LabelledIcon.pool;
            MainActivity activity = Platform.activity;
            // open-addressing lookup; a negative slot encodes the free slot as -slot - 1
            int slot = (labelText.hashCode() & 0x7fffffff) % cache.slotCount;
            while (true) {
                Object key = cache.keys[slot];
                if (key == null) {
                    slot = -slot - 1;
                    break;
                }
                if (Platform.stringsEqual(key, labelText)) {
                    break;
                }
                slot = (slot + cache.probeStep) % cache.slotCount;
            }
            TextBlock textCache = (TextBlock) (slot >= 0 ? cache.values[slot] : null);
            if (textCache == null) {
                textCache = UiTheme.boldFont.createRenderer();
                textCache.setText(0, labelText);
                // The probe is run again after ensureCapacity instead of reusing the first result,
                // because it reads slotCount and the key array afresh.
                cache.ensureCapacity(cache.size + 1);
                MainActivity activity2 = Platform.activity;
                int insertSlot = (0x7fffffff & labelText.hashCode()) % cache.slotCount;
                while (true) {
                    Object key = cache.keys[insertSlot];
                    if (key == null) {
                        insertSlot = -insertSlot - 1;
                        break;
                    }
                    if (Platform.stringsEqual(key, labelText)) {
                        break;
                    }
                    insertSlot = (insertSlot + cache.probeStep) % cache.slotCount;
                }
                if (insertSlot >= 0) {
                    cache.values[insertSlot] = textCache;
                } else {
                    cache.size++;
                    int freeSlot = -insertSlot - 1;
                    cache.keys[freeSlot] = labelText;
                    cache.values[freeSlot] = textCache;
                }
            }
            card.label = textCache;
        }
        return card;
    }

    public static int scaledHeight() {
        // Same conversion as toFloatUnits but with integer division. Example: 2640 counts give 10.
        // GameScreen and SoundEffect use it as a clock.
        return GameHost.inputCounter * 30 / 7920;
    }

    public static int computeBarX(int minX, int maxX, int thresh) {
        int r5 = toScreenUnits(10);
        // The bar moves from minX toward maxX over 2640 counts (toScreenUnits(10)). The progress
        // starts counting once inputCounter passes thresh*264.
        return AppUtil.lerpInt(minX, maxX, GameHost.inputCounter - thresh * 264, r5);
    }

    public static void attachEffect(Widget w, int mode, int text, int a, int b, int c, int d) {
        // Replaces the widget's whole style. The four padding values go in the order top, right,
        // bottom, left.
        LayoutParams layout = LayoutParams.create(mode, text);
        layout.paddingTop = a;
        layout.paddingRight = b;
        layout.paddingBottom = c;
        layout.paddingLeft = d;
        w.style = layout;
    }

    public static float toFloatUnits(int v) {
        return v * 30.0F / 7920.0F;
    }

    public static int toScreenUnits(int v) {
        return v * 7920 / 30;
    }
}
