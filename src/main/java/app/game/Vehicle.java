package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

/**
 * The loot coin (type 50). Hero.spawnHitParticles throws copies of it out of a beaten enemy with
 * velocity (force, velocity); it falls and bounces on the ground until the hero takes it
 * (collision mask 0x80), giving kind gold and showing clip pickupEffect. No reader shows its
 * layout, so the three values it is configured with, kind, pickupEffect and startY (the clip it
 * plays), are shorts.
 */
public final class Vehicle extends GameObject {
    public static final Vehicle SHARED = new Vehicle();
    public int x;
    public int y;
    public int force;
    public int velocity;
    public int kind;
    public int hitCount;
    public int pickupEffect;
    public int startY;
    public final Animator canvas = new Animator();

    @Override
    public final void readDatum(BitStreamReader in) {
        this.kind = in.readShort();
        this.pickupEffect = in.readShort();
        this.startY = in.readShort();
    }

    @Override
    public final void assign(Datum source) {
        Vehicle v = (Vehicle) source;
        this.copyFrom(v);
        this.kind = v.kind;
        this.pickupEffect = v.pickupEffect;
        this.startY = v.startY;
    }

    @Override
    public final Datum newInstance() {
        return new Vehicle();
    }

    /**
     * Falls with the gravity BackgroundLayer uses; each bounce halves the speed.
     */
    @Override
    public final void update() {
        int speed = GameScreen2.speed;
        this.canvas.advance();
        this.x += AppUtil.fixedMultiply(speed, this.force);
        this.y += AppUtil.fixedMultiply(speed, this.velocity);
        this.velocity += AppUtil.fixedMultiply(speed, 0x10000);
        int ground = GameScreen2.world.getLeftBound(this.x);
        if (this.y >= ground) {
            this.y = ground;
            this.velocity = -this.velocity / 2;
            this.force /= 2;
        }
        this.canvas.setPosition(this.x, this.y);
        this.refreshBounds();
    }

    @Override
    public final void refreshBounds() {
        this.computeBounds(this.canvas);
    }

    @Override
    public final void draw() {
        Animator c = this.canvas;
        if (GameScreen2.isOnScreen(c)) {
            GameScreen2.addToBucket(c, 3);
        }
    }
}
