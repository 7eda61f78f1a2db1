package app.game;

import app.util.AppUtil;
import mojo.Datum;

/**
 * A clip thrown out of a hit or a kill (blood, debris): it flies from (x, y) with velocity
 * (velX, velY), falls with the gravity BackgroundLayer uses, and is removed once its clip has run
 * out.
 */
public final class MovingSprite extends GameObject {
    public static final MovingSprite SHARED = new MovingSprite();
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int bucket;
    public final Animator sprite = new Animator();

    /**
     * rotation is in 16.16 radians and scale in 16.16; bucket is the draw bucket (0..5).
     */
    public final void configure(int clip, int x, int y, int velX, int velY, int bucket, int rotation, int scale) {
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.bucket = bucket;
        Animator s = this.sprite;
        s.playFrom(clip, 1);
        s.setPosition(x, y);
        s.setRotation(rotation);
        s.setScale(scale, scale);
    }

    @Override
    public final Datum newInstance() {
        return new MovingSprite();
    }

    @Override
    public final void update() {
        Animator s = this.sprite;
        if (!s.step(mojo.GameHost.touchCounter)) {
            GameScreen2.instance.removeNode(this);
            return;
        }
        int speed = GameScreen2.speed;
        this.x += AppUtil.fixedMultiply(speed, this.velX);
        this.y += AppUtil.fixedMultiply(speed, this.velY);
        this.velY += AppUtil.fixedMultiply(speed, 0x10000);
        s.setPosition(this.x, this.y);
    }

    @Override
    public final void draw() {
        Animator s = this.sprite;
        if (GameScreen2.isOnScreen(s)) {
            GameScreen2.addToBucket(s, this.bucket);
        }
    }
}
