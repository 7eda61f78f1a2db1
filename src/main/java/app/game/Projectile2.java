/*
 * Runs a timed effect spawned by an Emitter. It plays an optional sprite and applies damage and a
 * Modifier once, on a set tick. readDatum fills the template fields, and copy and assign clone
 * them. attach binds the emitter and captures position, scale and range. onActivate sets up the
 * motion animator and derives a missing lifetime. update removes the node once lifetime is over
 * and its animation stops. At tick nextHitTick + 1, it applies the effect either to targets inside
 * a circle that grows from phase to range, or to every object matching a side mask when range is
 * not positive.
 */
package app.game;

import app.util2.ObjectStack;
import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

public final class Projectile2 extends Entity {
    /**
     * Scratch stack for a single update call. It is cleared before each fill, so its contents hold
     * only until that call ends.
     */
    public static final ObjectStack particlePool = new ObjectStack(16);

    public int lifetime;
    public int damage;
    public int nextHitTick;
    public Modifier modifier;
    public int spriteId;
    public int count;
    public int effectId;
    public final Animator motion;
    public int fixedX;
    public int fixedY;
    public int range;
    public int phase;
    public int scale;

    public static final Projectile2 prototype = new Projectile2();

    public Projectile2() {
        this.motion = new Animator();
    }

    @Override
    public final Datum copy() {
        // copy passes the static prototype and this instance to Datum.copyOf.
        return Datum.copyOf(prototype, this);
    }

    @Override
    public final void assign(Datum other) {
        // Copies the stream-read fields, including the modifier reference, which is shared rather
        // than cloned. Inherited state goes through copyFrom, and attach sets the position, scale
        // and range.
        Projectile2 src = (Projectile2) other;
        this.lifetime = src.lifetime;
        this.damage = src.damage;
        this.nextHitTick = src.nextHitTick;
        this.modifier = src.modifier;
        this.spriteId = src.spriteId;
        this.count = src.count;
        this.effectId = src.effectId;
        this.copyFrom(src);
    }

    @Override
    public final void readDatum(BitStreamReader in) {
        // Four presence bits cover lifetime, damage, nextHitTick and modifier, and an absent field
        // keeps its current value. For example, mask 0b0101 reads only lifetime and nextHitTick.
        int mask = in.readBits(4);

        if ((mask & 1) != 0) {
            this.lifetime = in.readShort();
        }
        if ((mask & 2) != 0) {
            this.damage = in.readShort();
        }
        if ((mask & 4) != 0) {
            this.nextHitTick = in.readShort();
        }
        if ((mask & 8) != 0) {
            // An embedded modifier always uses the mode 0 layout.
            Modifier mod = new Modifier(0);
            this.modifier = mod;
            mod.readDatum(in);
        }

        this.count = in.readShort();
        this.spriteId = in.readShort();
        // effectId -1 means no effect, and onActivate tests for that value.
        if (in.readBit()) {
            this.effectId = in.readShort();
        } else {
            this.effectId = -1;
        }
    }

    @Override
    public final Datum newInstance() {
        return new Projectile2();
    }

    @Override
    public final void attach(Emitter emitter, int idx) {
        this.state = emitter;
        this.slot = idx;
        this.computeFrame();
        // Emitter.POOL is a static Layout read right after computeFrame, so the position and scale
        // taken here are whatever it holds at that moment.
        Layout pos = Emitter.POOL;
        this.fixedX = pos.left;
        this.fixedY = pos.top;
        this.scale = pos.gap;
        // range comes from the emitter's speed. It serves as the final blast radius in update and
        // as the sprite scale numerator in onActivate.
        this.range = emitter.speed;
        this.phase = 0;

        Animator motionRef = this.motion;
        motionRef.setRotation(0);
    }

    @Override
    public final void draw() {
        // With a count of zero or less, nothing is drawn, and onActivate never started the sprite.
        if (this.count <= 0) {
            return;
        }
        Animator motionRef = this.motion;
        if (GameScreen2.isOnScreen(motionRef)) {
            GameScreen2.addToBucket(motionRef, 4);
        }
    }

    @Override
    public final void onActivate() {
        Animator animRef = this.motion;
        animRef.elapsed = 1;
        animRef.currentFrame = 0;
        animRef.endFrame = 0;
        if (this.count > 0) {
            // The sprite scale is range / count in 16.16. Range 48 with count 32 gives 98304, or
            // 1.5; a range of 0 or less gives 1.0.
            int baseScale = this.range;
            int spriteSize;
            if (baseScale > 0) {
                spriteSize = (baseScale << 16) / this.count;
            } else {
                spriteSize = 1 << 16;
            }
            animRef.blendMode = (byte) 1;
            animRef.setScale(spriteSize, spriteSize);
            animRef.setPosition(this.fixedX, this.fixedY);
            animRef.playFrom(this.spriteId, 1);
        }

        // A lifetime of 0 is derived from the mesh as lastFrame - firstFrame + 1.
        if (this.lifetime == 0) {
            AnimatedMesh mesh = AnimatedMesh.instances[this.spriteId];
            int firstFrame = mesh.firstFrame;
            int lastFrame = mesh.lastFrame;
            this.lifetime = lastFrame - firstFrame + 1;
        }

        int eid = this.effectId;
        if (eid != -1) {
            GameScreen2.playEffect(animRef, eid);
        }
    }

    @Override
    public final void update() {
        Animator animRef = this.motion;
        animRef.advance();
        // elapsed counts cycles since sortKey.
        int elapsed = GameScreen2.cycle - this.sortKey;
        int life = this.lifetime;

        // After the lifetime ends, no hit can happen. The node waits until its animation stops
        // before it leaves the screen.
        if (elapsed > life) {
            if (!animRef.isPlaying()) {
                GameScreen2.instance.removeNode(this);
            }
            return;
        }

        // Any nonzero damage or modifier power enables the hit, and modifier must be set here
        // because power is read without a check.
        int dmg = this.damage | this.modifier.power;
        int hasEffect = (dmg != 0) ? 1 : 0;
        // The hit fires when elapsed equals nextHitTick + 1; for nextHitTick 3, that is tick 4.
        int impactTick = this.nextHitTick + 1;

        if (elapsed != impactTick || hasEffect == 0) {
            return;
        }

        // Hit only once
        this.nextHitTick = Integer.MAX_VALUE - 1;

        int area = this.range;
        ObjectStack targets = particlePool;

        if (area > 0) {
            // The radius is interpolated from phase, which is 0 after attach, to range by elapsed
            // over lifetime. Positions are 16.16, so they are shifted down to whole units.
            int blastRadius = AppUtil.lerpInt(this.phase, area, elapsed, life);
            int worldX = this.fixedX;
            int worldY = this.fixedY;
            int centerX = worldX >> 16;
            int centerY = worldY >> 16;
            int left = centerX - blastRadius;
            int top = centerY - blastRadius;
            int right = centerX + blastRadius;
            int bottom = centerY + blastRadius;
            // The target mask is bit 2 when the source reports getX() == 1 and bit 1 otherwise; it
            // picks which group of objects can be hit.
            int mask = (state.source.getX() == 1) ? 2 : 1;
            targets.clear();
            // The bounding square gives the candidates, and the circle test below narrows them.
            GameScreen2.instance.collectOverlaps(targets, mask, left, top, right, bottom);
            int radiusSq = blastRadius * blastRadius;
            int cnt = targets.size;
            for (int i = 0; i < cnt; ++i) {
                GameEngine actor = (GameEngine) targets.elements[i];
                if (actor.isBlocking()) {
                    continue;
                }
                int dx = (actor.x >> 16) - centerX;
                // The vertical distance is measured from y - heightOffset rather than from y.
                int dy = (actor.y - actor.heightOffset >> 16) - centerY;
                // The comparison is strict, so an actor exactly on the edge is missed. With radius
                // 10, dx 6 and dy 8 give 100, which is not below 100.
                if (dy * dy + dx * dx < radiusSq) {
                    this.applyModifier(actor);
                }
            }
        } else {
            // Without a range, every object in the screen list whose position bits match the mask
            // is hit. They are collected before any are applied, so the list walk finishes before
            // applyModifier runs.
            int mask = (state.source.getX() == 1) ? 2 : 1;
            targets.clear();
            GameScreen2 screen = GameScreen2.instance;
            GameObject tail = screen.sentinelTail;
            for (GameObject cursor = screen.sentinelHead.previous; cursor != tail; cursor = cursor.previous) {
                if ((cursor.position & mask) != 0) {
                    targets.push(cursor);
                }
            }
            int cnt = targets.size;
            for (int i = 0; i < cnt; ++i) {
                this.applyModifier((GameEngine) targets.elements[i]);
            }
        }
    }

    /**
     * Blocking targets are skipped entirely. A positive modifier power reaches advance as a
     * direction, the direction times scale, the negated offset, the duration and the power scaled
     * by this.scale. A positive damage is then sent through onEvent.
     */
    public final void applyModifier(GameEngine target) {
        if (target.isBlocking()) {
            return;
        }
        int power = this.modifier.power;
        if (power > 0) {
            int scaledPower = AppUtil.fixedMultiply(power, this.scale);
            // The direction is taken from the effect's own fixedX toward the target's x.
            int dir = GameEngine.directionOf(this.fixedX, target.x);
            Modifier mod = this.modifier;
            target.advance(dir, dir * mod.scale, -mod.offset, mod.duration, scaledPower);
        }
        int dmg = this.damage;
        if (dmg > 0) {
            target.onEvent(dmg);
        }
    }
}
