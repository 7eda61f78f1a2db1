/*
 * Overlay Activity drawn over a stage screen. It shows a horizontal row of MenuItem cards, one for
 * each enemy type whose slot value in the stage's scene record is positive, plus a fixed button
 * that goes back to ShopScreen. scrollX and the velocities are 16.16 fixed-point, with scrollX
 * clamped to 0..maxScroll. Drag flings, scroll events, the gamepad stick and two keys all set
 * velocity, which update applies and then decays. A pointer press goes to pageView first, and
 * touchState records whether that press was captured there or should drag the row.
 */
package app.game;

import app.util.AppUtil;
import mojo.Activity;
import mojo.Datum;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.IntRect;
import mojo.Actor;
import mojo.Sprites;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class GameScreen extends Activity {

    public static GameScreen instance;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int maxScroll;
    public boolean dragging;
    public int dragThreshold;
    public MenuItem[] pageItems;
    public int pageCount;
    public FocusContainer pageView;
    public TitleLabel menuButton;
    public BaseScreen stage;
    public int lastTouchTime;
    public int velocityX;
    public int velocityY;
    public int touchStartX;
    public int touchStartY;
    public int dragDeltaX;
    public int dragDeltaY;
    public int stillFrames;
    public int touchState;

    @Override
    public final void update() {
        stage.update();
        pageView.onDetach();
        // Positive velocity lowers scrollX. Example: velocityX 0x30000 becomes 0x28000 after one
        // update, while anything under 0x8000 stops at once.
        scrollX = AppUtil.clampInt(scrollX - velocityX, 0, maxScroll);
        velocityX += AppUtil.clampInt(-velocityX, -0x8000, 0x8000);
        velocityY += AppUtil.clampInt(-velocityY, -0x8000, 0x8000);
    }

    public final void attachStage(BaseScreen activity) {
        stage = activity;
        // The widgets and dragThreshold are built on the first call only. dragThreshold lies
        // between 4 and 8 px according to where GameHost.scale falls in 100..250.
        if (pageView == null) {
            pageView = new FocusContainer();
            menuButton = new TitleLabel();
            menuButton.canvas.playFrom(1364, 0);
            menuButton.eventId = 2;
            menuButton.weight = 2;
            menuButton.setEnabled(true);
            menuButton.style = LayoutParams.EMPTY;
            menuButton.addListener(this);
            dragThreshold = AppUtil.lerpInt(4, 8, AppUtil.clampInt((int) GameHost.scale, 100, 250) - 100, 150);
        }
        MapData cd = (MapData)Datum.table[765];
        LevelProgress rec = stage.createScene();
        ChapterData[] tbl = cd.enemyTypes;
        int n = tbl.length;
        // The array is sized from the first table seen. Its MenuItems are reused on later calls,
        // and only pageCount is recounted.
        if (pageItems == null) {
            pageItems = new MenuItem[n];
        }
        pageCount = 0;
        for (int i = 0; i < n; i++) {
            int val = rec.getSlotValue(i);
            if (val > 0) {
                MenuItem mi = pageItems[pageCount];
                if (mi == null) {
                    mi = pageItems[pageCount] = new MenuItem();
                }
                mi.bindData(tbl[i], val, val);
                mi.setActive(true);
                pageItems[pageCount] = mi;
                ++pageCount;
            }
        }
        layoutPages();
    }

    public final void layoutPages() {
        viewWidth = GameHost.viewportWidth;
        viewHeight = GameHost.viewportHeight;
        int panelW = ShopScreen.panelWidth;
        int contentH = 575;
        int contentX = (viewWidth - panelW) / 2 + panelW;
        int contentY = (viewHeight - contentH) / 2;
        pageView.removeAll();
        pageView.setBounds(0, 0, viewWidth, viewHeight);
        // Every card takes its size from image frame 64. Cards sit in one row from x 100, 50 px
        // apart. They are not added to pageView; render paints them itself.
        Actor tex = Actor.imageSet.getFrame(64);
        int cellW = tex.width;
        int cellH = tex.height;
        int gap = 50;
        int cellX = 100;
        int cellY = contentY + 100;
        for (int i = 0; i < pageCount; i++) {
            MenuItem mi = pageItems[i];
            mi.setBounds(cellX, cellY, cellW, cellH);
            cellX += cellW + gap;
        }
        Widget lbl = menuButton;
        // The button is placed against the right edge of a centred panel that is
        // ShopScreen.panelWidth wide, over a centred area 575 px tall.
        lbl.setBounds(contentX - 84, contentY - 44, 128, 128);
        pageView.add(lbl);
        int maxRight = 0;
        int maxBottom = 0;
        for (int i = 0; i < pageCount; i++) {
            MenuItem mi = pageItems[i];
            IntRect bb = mi.bounds();
            maxRight = Math.max(maxRight, bb.x + bb.width);
            maxBottom = Math.max(maxBottom, bb.y + bb.height);
        }
        int pad = 100;
        // Example: five 200-px cards end at 1300, so a 1024-px view gives maxScroll 376 << 16.
        maxScroll = Math.max(0, maxRight + pad - viewWidth) << 16;
    }

    @Override
    public final void onSizeChanged() {
        // ShopScreen is resized before layoutPages, which reads ShopScreen.panelWidth.
        ShopScreen.instance().onSizeChanged();
        layoutPages();
    }

    @Override
    public final void handleEvent(int event, Object source, Object payload) {
        // Every event goes back regardless of id. Only the menu button registers this screen as a
        // listener here.
        onBack();
    }

    @Override
    public final void gamepadEvent(int type, int value, int time, int[] values) {
        super.gamepadEvent(type, value, time, values);
        int gx = values[0] + values[2];
        int speed;
        // Below 0x8000 the speed stays at 20. Beyond that it ramps by one for each held event, up
        // to 100. Example: gx 0x10000 on the third held event gives velocityX -23*0x10000.
        if (Math.abs(gx) < 0x8000) {
            stillFrames = 0;
            speed = 20;
        } else {
            speed = Math.min(21 + stillFrames++, 100);
        }
        velocityX = -(gx * speed);
    }

    @Override
    public final void keyPressed(int event, int keyCode) {
        switch (keyCode) {
            case 11:
                // Pressing against the current motion first stops it. Otherwise each press adds 25
                // px in 16.16, capped at 100 px.
                if (velocityX < 0) {
                    velocityX = 0;
                } else {
                    velocityX = Math.min(velocityX + 25 * 0x10000, 100 * 0x10000);
                }
                break;
            case 12:
                if (velocityX > 0) {
                    velocityX = 0;
                } else {
                    velocityX = Math.max(velocityX - 25 * 0x10000, -100 * 0x10000);
                }
                break;
        }
    }

    @Override
    public final void onBack() {
        setActive(false);
        stage.openChild(ShopScreen.instance());
    }

    @Override
    public final void render() {
		stage.render();
        int w = GameHost.viewportWidth;
        int h = GameHost.viewportHeight;
        // The stage is drawn first, then a full-screen dimming sprite, then the scrolled cards on
        // top.
        Sprites.drawSprite(0xA0000000, 0.0F, 0.0F, w, h);
        GameRegistry.translate(-scrollX, 0);
        int visL = scrollX >> 16;
        int visR = visL + viewWidth;
        int i;
        // This culling relies on layoutPages placing cards in rising x. It skips cards ending left
        // of the view and stops at the first one starting past the right edge.
        for (i = 0; i < pageCount; i++) {
            MenuItem mi = pageItems[i];
            IntRect b = mi.bounds();
            if (b.x + b.width >= visL) {
                break;
            }
        }
        for (; i < pageCount; i++) {
            MenuItem mi = pageItems[i];
            if (mi.bounds().x > visR) {
                break;
            }
            mi.paint();
        }
        GameRegistry.restore();
        // pageView is painted after restore, so the menu button does not scroll.
        pageView.paint();
    }

    @Override
    public final void onPointerMove(int x, int y) {
        // Ignored while the press belongs to pageView.
        if (touchState != 0) {
            return;
        } 
	int dx = x - touchStartX;
	int dy = y - touchStartY;
	lastTouchTime = GameHelpers.scaledHeight();
	// 21845 is about a third of 0x10000. The last move, at one third, is kept as the fling
	// velocity.
	dragDeltaX = dx * 21845;
	dragDeltaY = dy * 21845;
	if (!dragging) {
            // Dragging starts once the horizontal move passes dragThreshold. After that the touch
            // start follows the pointer, so dx becomes the step since the last event. Example:
            // with a threshold of 6, a 10-px move scrolls by 10 << 16.
            dragging = Math.abs(dx) > dragThreshold;
	}
        if (dragging) {
            touchStartX = x;
            touchStartY = y;
            scrollX = AppUtil.clampInt(scrollX - dx * 0x10000, 0, maxScroll);
        }
    }

    @Override
    public final void onPointerDown(int x, int y) {
        touchState = 0;
        pageView.onPointerDown(x, y);
        // When pageView takes focus, the press is routed to it until release, and drag state and
        // momentum are left unchanged.
        if (pageView.hasFocus()) {
            touchState = 1;
        } else {
            dragging = false;
            touchStartX = x;
            touchStartY = y;
            velocityY = velocityX = 0;
            dragDeltaX = dragDeltaY = 0;
        }
    }

    @Override
    public final void onPointerUp(int x, int y) {
        if (touchState == 1) {
            pageView.onPointerUp(x, y);
        } else if (dragging) {
            // A fling happens only if the last move came less than 2 scaledHeight units before
            // release. A pause before lifting stops without momentum.
            int dt = GameHelpers.scaledHeight() - lastTouchTime;
            if (dt < 2) {
                velocityX = dragDeltaX;
                velocityY = dragDeltaY;
            }
        }
    }

    @Override
    public final void onScroll(int x, int y) {
        if (touchState != 0) {
            return;
        }
        // Scroll offsets use the same one-third 16.16 factor as drags. They are ignored while
        // pageView holds the press.
        velocityX = -x * 21845;
        velocityY = -y * 21845;
    }
}
