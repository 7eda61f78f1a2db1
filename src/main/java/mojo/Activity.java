package mojo;

/**
 * An engine screen (not Android's). GameLoop drives the current one through the entry points
 * (updateFrame, renderFrame, pointer*, key*, gamepad*, scroll, set*); subclasses override the
 * hooks (update, render, onEnter, onExit, onPause, onResume, onSizeChanged, onPointerDown/Move/Up,
 * onScroll, onBack, close). Key codes are game codes: 2 back, 7 and 8 the soft keys (triggers),
 * 9 to 12 up, down, left, right.
 */
public class Activity extends Datum {
    /** The screen that close returns to. */
    public Activity previous;
    /** The owner that gets control back through onChildClosed when this screen closes. */
    public Activity parent;
    public int peakFrames;
    public int surfaceSize;
    private boolean visible;
    private boolean inputEnabled = true;
    private boolean tracking;

    /**
     * Stick position (16.16 axes) as d-pad key bits: 9 up, 10 down, 11 left, 12 right, past half
     * deflection.
     */
    public static int directionMask(int x, int y) {
        return (x < -32768 ? 1 << 11 : 0) | (x > 32768 ? 1 << 12 : 0)
                | (y < -32768 ? 1 << 9 : 0) | (y > 32768 ? 1 << 10 : 0);
    }

    /**
     * Left and right triggers (16.16) as the soft key bits 7 and 8, past half travel.
     */
    public static int triggerMask(int left, int right) {
        return (left > 32768 ? 1 << 7 : 0) | (right > 32768 ? 1 << 8 : 0);
    }

    public void updateFrame() {
        this.update();
    }

    public void renderFrame() {
        this.render();
    }

    public void endFrame() {
    }

    public void update() {
    }

    public void render() {
    }

    /**
     * True when the screen handled the touches itself; otherwise GameLoop maps them onto one
     * pointer.
     */
    public boolean handleTouches(int previousMask, int mask, int[] xs, int[] ys) {
        return false;
    }

    public void pointerDown(int x, int y) {
        if (this.inputEnabled) {
            this.tracking = true;
            this.onPointerDown(x, y);
        }
    }

    public void pointerMove(int x, int y) {
        if (this.tracking) {
            this.onPointerMove(x, y);
        }
    }

    public void pointerUp(int x, int y) {
        if (this.tracking) {
            this.tracking = false;
            this.onPointerUp(x, y);
        }
    }

    public void scroll(int dx, int dy) {
        if (this.inputEnabled) {
            this.onScroll(dx, dy);
        }
    }

    public void onPointerDown(int x, int y) {
    }

    public void onPointerMove(int x, int y) {
    }

    public void onPointerUp(int x, int y) {
    }

    public void onScroll(int dx, int dy) {
    }

    /**
     * Game key code for a key the engine reports: ESCAPE (96) is back (2), the arrows (97 to 100)
     * are 9 to 12 and ENTER (106) is 13, as in GameScreen2.typeTable; other keys are unchanged.
     */
    public int translateKey(int key) {
        if (key == 96) {
            return 2;
        }
        if (key == 106) {
            return 13;
        }
        return key >= 97 && key <= 100 ? key - 88 : key;
    }

    public void keyPressed(int modifiers, int key) {
    }

    /**
     * A character typed while a text prompt is open (Platform.dialogOpen).
     */
    public void textEntry(char ch) {
    }

    /**
     * Releasing key 2 (back) calls onBack.
     */
    public void keyReleased(int modifiers, int key) {
        if (key == 2) {
            this.onBack();
        }
    }

    /**
     * Presses and releases for every key bit that differs between previous and current.
     */
    public void sendKey(int modifiers, int previous, int current) {
        int changed = previous ^ current;
        while (changed != 0) {
            int key = Integer.numberOfTrailingZeros(changed);
            changed &= changed - 1;
            if ((current & 1 << key) != 0) {
                this.keyPressed(modifiers, key);
            } else {
                this.keyReleased(modifiers, key);
            }
        }
    }

    /**
     * A pad's buttons with the left stick as d-pad bits and the triggers as the soft keys.
     */
    public int mapGamepadButtons(int[] axes, int buttons) {
        return buttons | directionMask(axes[0], axes[1]) | triggerMask(axes[4], axes[5]);
    }

    /**
     * Mapped button changes of one pad become key events with modifier 8.
     */
    public void gamepadEvent(int pad, int previous, int current, int[] axes) {
        this.sendKey(8, previous, current);
    }

    public void onBack() {
        this.close();
    }

    /**
     * Gives control back: to the parent through onChildClosed, else to previous; with neither,
     * the app leaves.
     */
    public void close() {
        if (this.parent != null) {
            this.parent.onChildClosed(this);
        } else if (this.previous != null) {
            GameHost.instance.setActivity(this.previous);
        } else {
            Platform.activity.finish();
        }
    }

    public void onChildClosed(Activity child) {
        GameHost.instance.setActivity(this);
    }

    /**
     * Starts the fade from this screen to next; the fade is current until next takes over.
     */
    public Activity switchTo(Activity next) {
        ScreenTransition fade = GameHost.transition;
        fade.outgoing = this;
        fade.incoming = next;
        fade.phase = 1;
        fade.duration = 2640;
        fade.start(this, 0, 255, 0);
        return fade;
    }

    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
    }

    /**
     * Shown screens have entered (onEnter) and not yet exited (onExit).
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (visible) {
                this.onEnter();
            } else {
                this.onExit();
            }
        }
    }

    /**
     * An active screen is shown and takes input; deactivating hides it.
     */
    public void setActive(boolean active) {
        this.setVisible(active);
        this.inputEnabled = active;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    /**
     * The app paused (onPause) or resumed (onResume).
     */
    public void setSuspended(boolean suspended) {
        if (suspended) {
            this.onPause();
        } else {
            this.onResume();
        }
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onSizeChanged() {
    }

    public void configurationChanged() {
    }
}
