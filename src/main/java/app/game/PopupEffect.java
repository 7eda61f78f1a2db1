package app.game;

import mojo.Datum;
import mojo.GameHost;

/**
 * A one-shot effect: plays a clip once at a point and removes itself when the clip has run out.
 */
public final class PopupEffect extends GameObject {
    public static final PopupEffect SHARED = new PopupEffect();
    public final Animator sprite = new Animator();

    public static void spawn(int clip, int x, int y, int rotation, int scale) {
        PopupEffect effect = (PopupEffect) SHARED.copy();
        effect.configure(clip, x, y, rotation, scale, scale);
        GameScreen2.instance.addNode(effect);
    }

    /**
     * rotation is in 16.16 radians; a negative scaleX mirrors the clip, which is how a facing is
     * passed.
     */
    public final void configure(int clip, int x, int y, int rotation, int scaleX, int scaleY) {
        Animator s = this.sprite;
        s.playFrom(clip, 1);
        s.setPosition(x, y);
        s.setRotation(rotation);
        s.setScale(scaleX, scaleY);
    }

    @Override
    public final Datum newInstance() {
        return new PopupEffect();
    }

    @Override
    public final void update() {
        if (!this.sprite.step(GameHost.touchCounter)) {
            GameScreen2.instance.removeNode(this);
        }
    }

    @Override
    public final void draw() {
        Animator s = this.sprite;
        if (GameScreen2.isOnScreen(s)) {
            GameScreen2.addToBucket(s, 4);
        }
    }
}
