package app.game;

import mojo.Datum;

/**
 * The marker Hero places once per activation on the nearest safe ground when no enemy has moved
 * for 50 cycles. mainCanvas plays clip 302 there and holds its last frame.
 */
public final class ProgressTracker extends GameObject {
    public static final ProgressTracker SHARED = new ProgressTracker();
    public int state;
    public int distance;
    public final Animator mainCanvas = new Animator();
    public final Animator warnCanvas = new Animator();

    @Override
    public final Datum newInstance() {
        return new ProgressTracker();
    }

    @Override
    public final void update() {
        this.mainCanvas.step(mojo.GameHost.touchCounter);
    }

    @Override
    public final void draw() {
        Animator main = this.mainCanvas;
        if (GameScreen2.isOnScreen(main)) {
            GameScreen2.addToBucket(main, 1);
        }
    }
}
