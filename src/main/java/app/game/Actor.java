/*
 * Base behaviour for an actor that reacts to the hero, with positions and speeds in 16.16 fixed
 * point (x >> 16 gives pixels). readDatum loads tuning from a bit stream and copyFrom copies that
 * tuning from another Actor. init then places the actor, interpolates its level-scaled stats and
 * sizes its hit radius, and onActivate zeroes its motion and timers. Each cycle, move integrates
 * velocity, gravity and ground contact; onTouch undoes that step on contact; update syncs the
 * animator and removes actors below despawnY; draw queues the body, stun overlay and health bar.
 * behaviorState (0 idle, 1 waiting to turn, 2 stunned, 3 launched, 5 dead) and statusFlags bits (1
 * grounded, 4 stun pending) steer behaviour, while advance applies hits, armor and death.
 */
package app.game;

import app.util.AppUtil;
import app.util2.ObjectStack;
import game.render.BoundingBox;
import game.render.ColorState;
import game.render.Region;
import app.mesh.AnimatedMesh;
import mojo.BitStreamReader;
import mojo.Datum;

public abstract class Actor extends GameEngine {
    /**
     * Set to GameScreen2.cycle at the start of every update, so it holds the cycle of the latest
     * update by any actor.
     */
    public static int lastFrameTime;

    /**
     * Scratch list shared by all actors and cleared and refilled by each collidesWithOther call,
     * so its contents only hold until the next call.
     */
    public static final ObjectStack nearbyList;
    /**
     * Horizontal sign applied to the animator scale: it follows direction, or stays 1 when flag
     * 128 keeps the sprite unflipped.
     */
    public int speedScale;
    /**
     * Fixed-point y limit set by init; once y grows past it, update removes the actor.
     */
    public int despawnY;
    public int lastSeenTime;
    /**
     * Ticks gathered while the hero stays in sight on consecutive cycles; updateSight restarts it
     * after a gap.
     */
    public int hitStreak;
    public short flags;
    public int effectId;
    public short extraFlags;
    public int nextEffectTime;
    public byte timeOffset;
    public int effectOffset;
    public byte layer;
    public int stunEndTime;
    public int speed;
    public int nextSoundTime;
    /**
     * Reciprocal of speed in 16.16, used by advance and applyPush to shrink impulses for actors
     * with a larger speed.
     */
    public int inverseSpeed;
    public int initialSpeed;
    public int maxSpeed;
    public int lastAttackTime;
    public int curveA;
    public int lastRespawnTime;
    public int curveB;
    public long idKey;
    public int curveC;
    public int curveD;
    public int curveE;
    /**
     * Level-indexed stat curve. Entry 0 holds the base values, and each later entry's kind is the
     * level at which its values apply in full.
     */
    public EntityConfigDatum[] keyframes;
    public Modifier animation;
    public short hitRadius;
    public short sightNear;
    public short sightDistance;
    public short sightHeight;
    public short stopDistance;
    public short turnSpeed;
    public short reactionDelay;
    public short jumpHeight;
    public short speedMultiplier;
    public short chaseRange;
    public short stunDuration;
    public short lifeMultiplier;
    public short maxHealth;
    public ItemRecord collisionShape;
    public short hoverHeight;
    public short shadowHeight;
    public short effectIdA;
    public short effectIdB;
    public short[] idleFrames;
    public short[] moveFrames;
    public short deathFrame;
    public short hurtFrame;
    public short soundEffect;
    public byte soundChance;
    public byte soundInterval;
    public short onHitSound;
    public short spawnSound;
    /**
     * Set here to 0 idle, 1 waiting to turn, 2 stunned, 3 launched by a hit, 5 dead.
     */
    public int behaviorState;
    /**
     * Bit 1 is set while move finds the actor standing on ground. Bit 4 marks a pending or active
     * stun until stunEndTime passes.
     */
    public int statusFlags;
    public int jumpCount;
    public int nextActionTime;
    public int lastCollisionTime;
    public int health;
    /**
     * Overlay animator drawn above the actor while behaviorState is 2, playing clip 308.
     */
    public final Animator fallbackMover;
    /**
     * Health-bar sprite. Its frameIndex 0..9 tracks lost health, and advance makes it visible
     * after a damaging hit.
     */
    public final EffectSprite jumpState;

    /**
     * Looks ahead in the facing direction for free room. It returns -1 if fewer than minBlocks
     * pixels remain after shrink, else the fixed-point x that far ahead, clamped to [0, targetX].
     * Example: pixel x 100, direction -1, n 40 gives pixel 60.
     */
    public final int findWallX(int dir, int minBlocks, int shrink) {
        // The probe length is dir + shrink, signed by direction. Shrink is then taken off again,
        // so n is the usable distance.
        int n = GameScreen2.world.distanceToBoundary(x >> 16, direction * (dir + shrink)) - shrink;
        if (n < minBlocks) {
            return -1;
        }
        return AppUtil.clampInt(x + (direction * (n << 16)), 0, GameScreen2.targetX);
    }

    public Actor() {
        fallbackMover = new Animator();
        jumpState = new EffectSprite();
    }

    public boolean isBlocking() {
        return false;
    }

    /**
     * Only DelayedMove instances count as the player here.
     */
    public boolean isNotPlayer() {
        return !(this instanceof DelayedMove);
    }

    /**
     * Copies the tuning that readDatum loads. Arrays, keyframes, animation and collisionShape are
     * shared by reference, so changing an element through one actor changes it for every copy.
     * This method copies no health, timers or behaviour state.
     */
    public final void copyFrom(Actor o) {
        flags = o.flags;
        speed = o.speed;
        inverseSpeed = o.inverseSpeed;
        initialSpeed = o.initialSpeed;
        maxSpeed = o.maxSpeed;
        curveA = o.curveA;
        curveB = o.curveB;
        curveC = o.curveC;
        curveD = o.curveD;
        curveE = o.curveE;
        heightOffset = o.heightOffset;
        hoverHeight = o.hoverHeight;
        shadowHeight = o.shadowHeight;
        // Both axes take the source's scaleX, so the bar scale stays uniform.
        jumpState.setScale(o.jumpState.scaleX, o.jumpState.scaleX);
        keyframes = o.keyframes;
        armorFront = o.armorFront;
        armorBack = o.armorBack;
        animation = o.animation;
        sightNear = o.sightNear;
        sightDistance = o.sightDistance;
        sightHeight = o.sightHeight;
        stopDistance = o.stopDistance;
        turnSpeed = o.turnSpeed;
        reactionDelay = o.reactionDelay;
        jumpHeight = o.jumpHeight;
        speedMultiplier = o.speedMultiplier;
        chaseRange = o.chaseRange;
        stunDuration = o.stunDuration;
        lifeMultiplier = o.lifeMultiplier;
        maxHealth = o.maxHealth;
        collisionShape = o.collisionShape;
        effectIdA = o.effectIdA;
        effectIdB = o.effectIdB;
        idleFrames = o.idleFrames;
        moveFrames = o.moveFrames;
        deathFrame = o.deathFrame;
        hurtFrame = o.hurtFrame;
        soundEffect = o.soundEffect;
        soundChance = o.soundChance;
        soundInterval = o.soundInterval;
        onHitSound = o.onHitSound;
        spawnSound = o.spawnSound;
        extraFlags = o.extraFlags;
        timeOffset = o.timeOffset;
        idKey = o.idKey;
        super.copyFrom(o);
    }

    /**
     * Only returns to the idle state. Unlike resetAll, it leaves velocity, timers and animation
     * alone.
     */
    public void clearState() {
        behaviorState = 0;
    }

    /**
     * Overridable entry point; updateDying calls this rather than resetAll.
     */
    public void reset() {
        resetAll();
    }

    @Override
    public void draw() {
        Animator d = movement;
        // When the body animator is off screen nothing is queued, so the overlays are hidden along
        // with it. The body goes to bucket 2 and overlays to bucket 4.
        if (!GameScreen2.isOnScreen(d)) {
            return;
        }
        GameScreen2.addToBucket(d, 2);
        if (behaviorState == 2) {
            Animator a = fallbackMover;
            a.advance();
            // y grows downward, so the overlay sits hoverHeight pixels above the actor's feet.
            a.setPosition(x, y - (hoverHeight << 16));
            GameScreen2.addToBucket(a, 4);
        }
        EffectSprite j = jumpState;
        // The bar is skipped while hidden or when its scale is not positive.
        if (j.visible && j.scaleX > 0) {
            j.setPosition(x, y - (shadowHeight << 16));
            GameScreen2.addToBucket(j, 4);
        }
    }

    /**
     * Hook run after onTouch has resolved a contact; empty here.
     */
    public void onTouched(AnimatedSprite sprite) {
    }

    @Override
    public void onTouch(GameObject entity2) {
        // Resolves a contact by undoing this cycle's horizontal step from move and pushing the
        // actor back. Colliders with flag 256 are ignored.
        AnimatedSprite collider = (AnimatedSprite) entity2;
        if ((collider.flags & 256) != 0) {
            return;
        }
        int ox = collider.x;
        int myX = x;
        int dx = pendingDeltaX;
        // only push back when moving towards the collider
        if (dx != 0 && (ox - myX) >> 31 != dx >> 31) {
            return;
        }
        // When moving, the step is also removed from scrollX. When standing still, the actor gets
        // a fixed 4.0 (262144) shove whose sign comes from GameEngine.directionOf(collider x, own
        // x).
        if (dx != 0) {
            scrollX -= dx;
        } else {
            scrollX = GameEngine.directionOf(ox, myX) * 262144;
        }
        // Relies on pendingDeltaX still holding the step move applied. Zeroing it means a second
        // contact in the same cycle cannot undo the step twice.
        x -= this.pendingDeltaX;
        pendingDeltaX = 0;
        movement.setPosition(x, this.y);
        lastCollisionTime = GameScreen2.cycle;
        onTouched(collider);
    }

    /**
     * Acts only in the idle state. It restarts the action timer and turns toward the hero, at once
     * if reactionDelay is 0, otherwise through the delayed state 1.
     */
    public void updateState() {
        if (behaviorState != 0) {
            return;
        }
        nextActionTime = GameScreen2.cycle;
        turnTowardPlayer(reactionDelay);
    }

    /**
     * Applies this actor's attack to the hero: knock scale signed by GameEngine.directionOf(x,
     * hero.x), upward offset, damage type from power, and amount from sfx.duration scaled by
     * curveC. A returned damage above 1.0 (65536) spawns popup effect 334, raised by the hero's
     * heightOffset.
     */
    public final void checkCollision(Modifier sfx) {
        int scale = sfx.scale;
        int yOff = sfx.offset;
        int power = sfx.power;
        int mod = AppUtil.fixedMultiply(sfx.duration, curveC);
        Hero hero = GameScreen2.input;
        int hx = GameEngine.directionOf(x, hero.x);
        if (hero.advance(hx, hx * scale, -yOff, power, mod) > 65536) {
            PopupEffect.spawn(334, hero.x, hero.y - hero.heightOffset, AppUtil.randomUpTo(411776), 65536);
        }
    }

    public final void init(int level, int x, int y, int dir) {
        // level + timeOffset is clamped to 0..60 before the keyframes are searched.
        int _level = AppUtil.clampInt(level + timeOffset, 0, 60);
        if (keyframes != null) {
            // find the keyframe pair around the level and interpolate between them
            int n = 1;
            // Stops at the first keyframe whose kind is above the level. Example: kinds [_,10,30]
            // at level 20 give n = 2, so last has kind 10, curr kind 30, dt 10 of dist 20, which
            // is halfway.
            while (n < keyframes.length && keyframes[n].kind <= _level) {
                n++;
            }
            // Past the last keyframe n equals the length. Clamping i and elapsed then makes dt
            // equal dist, so the last keyframe's values apply unchanged; e.g. level 40 with last
            // kind 30.
            int i = Math.min(n, keyframes.length - 1);
            EntityConfigDatum last = keyframes[i - 1];
            EntityConfigDatum curr = keyframes[i];
            int elapsed = Math.min(_level, curr.kind);
            int dist = curr.kind - last.kind;
            int dt = elapsed - last.kind;
            curveA = AppUtil.lerpInt(last.extraA, curr.extraA, dt, dist);
            curveB = (int) AppUtil.lerpLong(last.extraB, curr.extraB, dt, dist);
            curveC = AppUtil.lerpInt(last.extraC, curr.extraC, dt, dist);
            curveD = AppUtil.lerpInt(last.extraD, curr.extraD, dt, dist);
            curveE = (int) AppUtil.lerpLong(last.extraE, curr.extraE, dt, dist);
            // turnSpeed is scaled by curveD in fixed point, so 32768 (0.5) halves it.
            turnSpeed = (short) (turnSpeed * curveD >> 16);
        }
        // Starts at full health; advance also uses curveB as the maximum when sizing the health
        // bar.
        health = curveB;
        Animator a = movement;
        a.visible = true;
        a.elapsed = 1;
        a.currentFrame = 0;
        a.endFrame = 0;
        EffectSprite b = jumpState;
        b.frameIndex = 0;
        b.visible = false;
        int absSpeed = Math.abs(speed);
        fallbackMover.setScale(absSpeed, absSpeed);
        active = true;
        setPosition(0, 0);
        this.x = x;
        this.y = y;
        direction = dir;
        // With flag 128 set, the sprite is never mirrored, whatever dir is.
        speedScale = ((flags & 128) != 0) ? 1 : dir;
        a.setPosition(x, y);
        // A negative x scale mirrors the body when speedScale is -1.
        a.setScale(speedScale * speed, Math.abs(speed));
        a.playRandom(idleFrames);
        a.randomizeFrame();
        BoundingBox box = AnimatedMesh.boundsA;
        // Subtraction binds before the shift, so this is (startY - box.top) << 16, which turns the
        // pixel limit into fixed point.
        despawnY = GameScreen2.startY - (int) box.top << 16;
        int pixelX = x >> 16;
        // The shape bounds are read back from Region.scratchBox after computeBounds.
        getShape().computeBounds();
        BoundingBox rect = Region.scratchBox;
        // A zero-width shape falls back to radius 32. Otherwise the radius is twice the farther
        // horizontal edge from pixel x, plus 2; e.g. x 100 with edges 90 and 115 gives 15 * 2 + 2
        // = 32.
        if (rect.right - rect.left == 0.0F) {
            hitRadius = 32;
        } else {
            float fx = pixelX;
            hitRadius = (short) (int) (Math.max(Math.abs(rect.left - fx), Math.abs(rect.right - fx)) * 2.0F + 2.0F);
        }
    }

    /**
     * True when the hero is within heightTolerance pixels vertically and inside a window reaching
     * nearThreshold pixels ahead and farThreshold behind. Example: x 100 facing +1, near 50, far
     * 20 gives [80, 150]. updateSight passes sightDistance ahead and sightNear behind.
     */
    public final boolean inSight(int nearThreshold, int farThreshold, int heightTolerance) {
        GameEngine hero = GameScreen2.input;
        int myX = x >> 16;
        int myY = y >> 16;
        int targetX = hero.x >> 16;
        int heightDiff = Math.abs((hero.y >> 16) - myY);
        if(heightDiff > heightTolerance) {
            return false;
        }
        int facingDir = direction;
        int near = facingDir * nearThreshold + myX;
        int far = myX - facingDir * farThreshold;
        int minX = Math.min(near, far);
        int maxX = Math.max(near, far);
        return targetX >= minX && targetX <= maxX;
    }

    /**
     * Flag 8 hides the actor; collidesWithOther applies the same test to other actors.
     */
    public boolean isVisible() {
        return (flags & 8) == 0;
    }

    /**
     * Rate limiter: returns true at most once per 32 cycles counted from nextActionTime. Each true
     * result bumps jumpCount and restarts the window.
     */
    public final boolean checkTimeStep() {
        int elapsed = GameScreen2.cycle - nextActionTime;
        if (elapsed < 32) {
            return false;
        } else {
            ++jumpCount;
            nextActionTime = GameScreen2.cycle;
            return true;
        }
    }

    /**
     * Back to idle: stops own and vertical motion, clears jumpCount, restarts the action timer and
     * picks a random idle clip. scrollX and statusFlags are left as they are.
     */
    public void resetAll() {
        behaviorState = 0;
        pendingVelocity = 0;
        verticalVelocity = 0;
        jumpCount = 0;
        nextActionTime = GameScreen2.cycle;
        movement.playRandom(idleFrames);
    }

    /**
     * If stunEndTime has passed, clears bit 4 (&= -5) and resets. Otherwise it holds the actor in
     * state 2 with the 308 overlay and a move clip.
     */
    public final void enterStun() {
        if (GameScreen2.cycle > stunEndTime) {
            statusFlags &= -5;
            resetAll();
        } else {
            behaviorState = 2;
            pendingVelocity = 0;
            Animator a = fallbackMover;
            // Avoids restarting the overlay clip when enterStun runs again during the same stun.
            if (a.clipIndex != 308) {
                a.playFrom(308, 0);
            }
            movement.playRandom(moveFrames);
        }
    }

    public final void tryPlaySound() {
        // -1 means no ambient sound. A chance roll happens at most once per soundInterval cycles,
        // and only on-screen actors are heard.
        if (soundEffect != -1) {
            int k = GameScreen2.cycle;
            if (k >= nextSoundTime) {
                // & 255 reads the byte as unsigned, so a stored -56 waits 200 cycles.
                nextSoundTime = k + (soundInterval & 255);
                if (AppUtil.rollPercent(soundChance)) {
                    if (GameScreen2.isOnScreen(movement)) {
                        SoundEffect.playRandomVariant(soundEffect);
                    }
                }
            }
        }
    }

    /**
     * bits >> 30 is -2 or -1 for negative input and 0 or 1 otherwise, and | 1 maps these to -1 and
     * 1. Only the sign of bits matters.
     */
    public final void turnToward(int bits) {
        setDirection(bits >> 30 | 1);
    }

    /**
     * With flag 128 set, only direction changes; the sprite keeps its unflipped scale and
     * speedScale stays as it was.
     */
    public final void setDirection(int dir) {
        direction = dir;
        if ((flags & 128) == 0) {
            speedScale = dir;
            int n = dir * speed;
            Animator p = movement;
            p.setScale(n, p.scaleY);
        }
    }

    public final void turnTowardPlayer(int immediate) {
        Hero hero = GameScreen2.input;
        int dir = hero.direction;
        // While the hero's actionType is 4, the actor copies the hero's facing. Otherwise the sign
        // bit of hero.x - x gives -1 * 2 + 1 = -1 when the hero is to the left, and 0 * 2 + 1 = 1
        // otherwise.
        if (hero.actionType != 4) {
            dir = (((hero.x - x) >> 31) * 2) + 1;
        }
        if (dir == direction) {
            return;
        }
        // A nonzero argument defers the turn: state 1 waits until nextActionTime, which comes from
        // reactionDelay whatever value the argument has.
        if (immediate == 0) {
            setDirection(dir);
        } else {
            behaviorState = 1;
            nextActionTime = GameScreen2.cycle + reactionDelay;
        }
    }

    public final void slowDown() {
        // Ramps body animation speed up, starting 20 cycles after sortKey. stage * 6553 adds about
        // 0.1 per cycle: stage 5 gives 32765 (about 0.5), and the 65536 cap applies from stage 11.
        int loserStage = GameScreen2.cycle - (sortKey + 20);
        if (loserStage <= 0) {
            return;
        }
        int r = Math.min(loserStage * 6553, 65536);
        r = AppUtil.fixedMultiply(speed, r);
        int speed1 = speedScale * r;
        int speed2 = Math.abs(r);
        Animator a = movement;
        a.setScale(speed1, speed2);
        if (!a.isPlaying()) {
            a.playRandom(idleFrames);
        }
        // Fires at stage 10 only. The local flags here shadows the field.
        if (loserStage == 10) {
            int flags = isVisible() ? 32 : 0;
            setPosition(2, flags);
        }
        // From stage 25 on, the actor is put back into the idle state.
        if (loserStage >= 25) {
            clearState();
        }
    }

    public void move() {
        // Motion for one cycle, scaled by GameScreen2.speed. Wherever a fixed-point product comes
        // out 0, the unscaled value is used instead.
        int edge = GameScreen2.speed;
        int accMax = Math.abs(pendingVelocity);
        int scaledReset = AppUtil.fixedMultiply(edge, accMax);
        if (scaledReset != 0) {
            accMax = scaledReset;
        }
        // Pulls scrollX toward 0 by at most |pendingVelocity| per cycle without
        // overshooting.
        scrollX += AppUtil.clampInt(-scrollX, -accMax, accMax);
        // Horizontal velocity is the actor's own pendingVelocity plus the knockback in scrollX;
        // the new x is clamped to [0, targetX].
        int totalVel = pendingVelocity + scrollX;
        int scaledVel = AppUtil.fixedMultiply(edge, totalVel);
        int newX = AppUtil.clampInt((scaledVel != 0 ? scaledVel : totalVel) + x, 0, GameScreen2.targetX);
        int vel = verticalVelocity;
        int scaledVelY = AppUtil.fixedMultiply(edge, vel);
        int newY = (scaledVelY != 0 ? scaledVelY : vel) + y;
        // gravity
        verticalVelocity += AppUtil.fixedMultiply(edge, 65536);
        Board world = GameScreen2.world;
        // y is the negated height in fixed point (floorY below is -(ground << 16)), so velY is the
        // current height in pixels.
        int velY = -y >> 16;
        int ground = world.getBlockValue(newX >> 16);
        // a step higher than 20 pixels blocks horizontal movement
        if (ground - velY > 20) {
            // Keeps the old x and re-reads the ground under it.
            newX = x;
            ground = world.getBlockValue(newX >> 16);
        }
        // Landing is only tested while falling, since positive vertical velocity moves downward.
        if (verticalVelocity > 0) {
            int floorY = -(ground << 16);
            if (newY >= floorY) {
                verticalVelocity = 0;
                // On landing, friction pulls scrollX toward 0 by up to maxSpeed, scaled by game
                // speed.
                int friction = AppUtil.fixedMultiply(edge, maxSpeed);
                scrollX += AppUtil.clampInt(-scrollX, -friction, friction);
                statusFlags |= 1;
                newY = floorY;
            } else {
                statusFlags &= -2;
            }
        } else {
            statusFlags &= -2;
        }
        // The applied step is kept for onTouch and for the stationary test that collidesWithOther
        // runs on other actors.
        pendingDeltaX = newX - x;
        pendingDeltaY = newY - y;
        x = newX;
        y = newY;
    }

    /**
     * True if this shape overlaps another visible actor that did not move this cycle. Candidates
     * are bucket-2 overlaps in a box hitRadius pixels to each side, from 64 pixels above the feet
     * down to the feet.
     */
    public final boolean collidesWithOther() {
        int px = x >> 16;
        int py = y >> 16;
        int hr = hitRadius;
        ObjectStack list = nearbyList;
        list.clear();
        GameScreen2.instance.collectOverlaps(list, 2, px - hr, py - 64, px + hr, py);
        Region a = getShape();
        int bottom = list.size;

        for(int n = 0; n < bottom; ++n) {
            Actor b = (Actor)list.elements[n];
            // Skips itself, hidden actors (flag 8) and any actor with a nonzero step this cycle.
            if (b != this && (b.flags & 8) == 0 && b.pendingDeltaX == 0 && b.pendingDeltaY == 0) {
                Region r = b.getShape();
                if (r != null && Region.intersects(a, r)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * While the hero is seen, hitStreak grows by frameTicks on each consecutive cycle. A gap of
     * more than one cycle since lastSeenTime restarts it at 0; e.g. sightings at cycles 10, 11, 12
     * with frameTicks 1 give 0, 1, 2.
     */
    public final void updateSight() {
        int now = GameScreen2.cycle;
        if (inSight(sightDistance, sightNear, sightHeight)) {
            if (now - lastSeenTime > 1) {
                hitStreak = 0;
            } else {
                hitStreak += GameScreen2.frameTicks;
            }
            lastSeenTime = GameScreen2.cycle;
        }
    }

    public final boolean isDead() {
        return health <= 0;
    }

    public void updateIdle() {
        // The OR is 0 only when own, knockback and vertical velocity are all zero. Until then
        // nothing happens; after that a pending stun (bit 4) is entered, or the actor resets.
        if ((pendingVelocity | scrollX | verticalVelocity) != 0) {
            return;
        }
        if ((statusFlags & 4) != 0) {
            enterStun();
        } else {
            resetAll();
        }
    }

    /**
     * Keeps a move clip playing until stunEndTime passes, then clears the stun bit and hitStreak
     * and calls reset.
     */
    public void updateDying() {
        Animator a = movement;
        if (!a.isPlaying()) {
            a.playRandom(moveFrames);
        }
        int now = GameScreen2.cycle;
        if (now > stunEndTime) {
            statusFlags &= -5;
            hitStreak = 0;
            reset();
        }
    }

    /**
     * Keeps idle clips playing until nextActionTime, then reverses direction and returns to idle.
     */
    public final void updateRespawn() {
        Animator a = movement;
        if (!a.isPlaying()) {
            a.playRandom(idleFrames);
        }
        int now = GameScreen2.cycle;
        if (now >= nextActionTime) {
            setDirection(-direction);
            resetAll();
        }
    }

    @Override
    public void onActivate() {
        statusFlags = 0;
        pendingDeltaX = 0;
        pendingDeltaY = 0;
        pendingVelocity = 0;
        verticalVelocity = 0;
        scrollX = 0;
        jumpCount = 0;
        // -1 marks each timer as never set; resetAll below then overwrites nextActionTime with the
        // current cycle.
        nextActionTime = -1;
        lastCollisionTime = -1;
        stunEndTime = -1;
        nextEffectTime = -1;
        lastRespawnTime = -1;
        lastAttackTime = -1;
        nextSoundTime = -1;
        lastSeenTime = -1;
        hitStreak = 0;
        resetAll();
        int px = x;
        int py = y;
        movement.setPosition(px, py);
    }

    @Override
    public void update() {
        // Copies the position to the animator and passes the hit-effect timing and signed scale to
        // drawFrame. It refreshes bounds, then removes the actor from the world and the scene once
        // it falls below despawnY.
        lastFrameTime = GameScreen2.cycle;
        int px = x;
        int py = y;
        Animator a = movement;
        a.setPosition(px, py);
        int id = this.effectId;
        int effectOffA = this.effectOffset;
        int effectNext = this.nextEffectTime;
        int facedSpeed = speedScale * speed;
        int absSpeed = Math.abs(speed);
        drawFrame(id, effectOffA, effectNext, facedSpeed, absSpeed);
        computeBounds(a);
        if (y > despawnY) {
            GameScreen2.world.onSpriteRemoved(this);
            GameScreen2.instance.removeNode(this);
        }
    }

    @Override
    public void readDatum(BitStreamReader b) {
        // Reads one actor template; the read order is the stream layout. The first string is
        // hashed into idKey and registers this object in GameApp.objectCache; the second is read
        // and discarded.
        String table = b.readAscii();

        long key = AppUtil.hashString(table);

        GameApp.objectCache.put(key, this);
        idKey = key;
        b.readAscii();
        flags = (short) b.readSet();
        // A clear bit means the default speed 1.0 (65536).
        speed = b.readBit() ? b.readInt() : 65536;
        // 16.16 fixed-point reciprocal
        inverseSpeed = (int) ((281474976710656L / (long) b.readInt()) >> 16);
        initialSpeed = b.readInt();
        maxSpeed = b.readInt();
        curveA = b.readInt();
        curveB = b.readInt();
        curveC = b.readInt();
        curveD = b.readBit() ? b.readInt() : 65536;
        curveE = b.readInt();
        int frameCount = b.readShort();
        if (frameCount > 0) {
            // One extra slot is made for entry 0, built from the base curve values just read, so
            // init always finds at least two entries.
            keyframes = new EntityConfigDatum[frameCount + 1];
            EntityConfigDatum keyframe = new EntityConfigDatum();
            keyframe.extraA = this.curveA;
            keyframe.extraB = this.curveB;
            keyframe.extraC = this.curveC;
            keyframe.extraD = this.curveD;
            keyframe.extraE = this.curveE;
            keyframes[0] = keyframe;
            for (int i = 0; i < frameCount; ++i) {
                EntityConfigDatum newKeyframe = new EntityConfigDatum();

                // each keyframe only stores the values that change from the previous one
                int flags = b.readBits(5);

                // kind is the level at which this keyframe's values apply in full; init
                // interpolates between neighbours.
                newKeyframe.kind = b.readByte();
                newKeyframe.extraA = (flags & 1) != 0 ? b.readInt() : keyframe.extraA;
                newKeyframe.extraB = (flags & 2) != 0 ? b.readInt() : keyframe.extraB;
                newKeyframe.extraC = (flags & 4) != 0 ? b.readInt() : keyframe.extraC;
                newKeyframe.extraD = (flags & 8) != 0 ? b.readInt() : keyframe.extraD;
                newKeyframe.extraE = (flags & 16) != 0 ? b.readInt() : keyframe.extraE;
                keyframes[i + 1] = newKeyframe;
                keyframe = newKeyframe;
            }
        }
        armorFront = (short) b.readSet();
        armorBack = (short) b.readSet();
        // An armorBack of 0 means the rear uses the front armor.
        if (armorBack == 0) {
            armorBack = armorFront;
        }
        if (b.readBit()) {
            animation = new Modifier(0);
            animation.readDatum(b);
        }
        int filter = b.readBits(11);
        sightDistance = (short) b.readShort();
        // flags here is the field, since the loop's local is out of scope. With bit 128 set, the
        // rear sight range equals the front one.
        sightNear = (flags & 128) != 0 ? sightDistance : 0;
        // Defaults before the 11-bit optional-field mask: unlimited height tolerance, multipliers
        // of 1, and maxHealth equal to sightDistance unless bit 512 supplies it.
        sightHeight = 32767;
        speedMultiplier = 1;
        lifeMultiplier = 1;

        maxHealth = sightDistance;
        if ((filter & 1) != 0) {
            sightHeight = (short) b.readShort();
        }
        if ((filter & 2) != 0) {
            jumpHeight = (short) b.readByte();
        }
        if ((filter & 4) != 0) {
            speedMultiplier = (short) b.readByte();
        }
        if ((filter & 8) != 0) {
            stopDistance = (short) b.readShort();
        }
        if ((filter & 16) != 0) {
            turnSpeed = (short) b.readShort();
        }
        if ((filter & 32) != 0) {
            reactionDelay = (short) b.readShort();
        }
        if ((filter & 64) != 0) {
            chaseRange = (short) b.readByte();
        }
        if ((filter & 128) != 0) {
            stunDuration = (short) b.readShort();
        }
        if ((filter & 256) != 0) {
            lifeMultiplier = (short) b.readByte();
        }
        if ((filter & 512) != 0) {
            maxHealth = (short) b.readShort();
        }
        if ((filter & 1024) != 0) {
            collisionShape = new ItemRecord();
            collisionShape.readDatum(b);
        }
        int jumpHeightPx = Math.abs(speed);
        // The three heights are scaled by |speed|; e.g. 10 with speed 2.0 gives 10 * 131072 >> 16
        // = 20 pixels. heightOffset keeps the product in fixed point.
        hoverHeight = (short) (b.readShort() * jumpHeightPx >> 16);
        heightOffset = b.readShort() * jumpHeightPx;
        shadowHeight = (short) (b.readShort() * jumpHeightPx >> 16);
        // The variable is reused for the health-bar scale: an explicit value when the bit is set,
        // else |speed|.
        jumpHeightPx = b.readBit() ? b.readInt() : Math.abs(speed);
        jumpState.setScale(jumpHeightPx, jumpHeightPx);
        effectIdA = (short) b.readShort();
        effectIdB = (short) b.readShort();
        idleFrames = b.readShortArray();
        moveFrames = b.readShortArray();
        // An empty move-clip list falls back to the idle clips, so callers can use moveFrames
        // without checking.
        if (moveFrames.length == 0) {
            moveFrames = idleFrames;
        }
        int soundMask = b.readBits(5);
        // Sound defaults are no ambient sound, chance 10 for rollPercent and a 30-cycle interval.
        // Each mask bit overrides one of these.
        soundEffect = -1;
        soundChance = 10;
        soundInterval = 30;
        onHitSound = -1;
        spawnSound = -1;
        if ((soundMask & 1) != 0) {
            soundEffect = (short) b.readShort();
        }
        if ((soundMask & 2) != 0) {
            soundChance = (byte) b.readByte();
        }
        if ((soundMask & 4) != 0) {
            soundInterval = (byte) b.readByte();
        }
        if ((soundMask & 8) != 0) {
            onHitSound = (short) b.readShort();
        }
        if ((soundMask & 16) != 0) {
            spawnSound = (short) b.readShort();
        }
    }

    @Override
    public int advance(int attackDir, int impX, int impY, int dmgType, int dmgAmount) {
        // Returns 0 if already dead, the damage dealt if the actor survives, or the negated damage
        // when the hit kills.
        if (health <= 0) {
            return 0;
        }
        // Impulses are divided by speed through inverseSpeed; e.g. impX 4.0 on a speed 2.0 actor
        // becomes 2.0.
        impX = AppUtil.fixedMultiply(impX, inverseSpeed);
        impY = AppUtil.fixedMultiply(impY, inverseSpeed);
        // Any nonzero impulse replaces scrollX but adds to verticalVelocity.
        if ((impX | impY) != 0) {
            scrollX = impX;
            verticalVelocity += impY;
        }
        // hits in the facing direction land on the back
        int def = attackDir != direction ? armorFront : armorBack;
        // While a stun is pending or active (bit 4), bit 64 is added to the armor mask given to
        // StatModifier.scaleValue.
        int afterResist = ((statusFlags & 4) != 0) ? (def | 64) : def;
        int actualDamage = StatModifier.scaleValue(dmgType, dmgAmount, afterResist);
        // Health is floored at 0, so remaining == 0 means this hit killed.
        int remaining = health = Math.max(health - actualDamage, 0);
        Animator anim = movement;
        EffectSprite j = jumpState;
        if (remaining == 0) {
            setPosition(0, 0);
            j.visible = false;
            behaviorState = 5;
            // An upward kick of 14.0 (917504) that the corpse inherits through speedY.
            verticalVelocity -= 917504;
            // The corpse is a separate copied node carrying the position, velocity and mirrored
            // scale, so the actor itself can be removed at the end of this branch.
            BackgroundLayer entity = (BackgroundLayer) BackgroundLayer.TEMPLATE.copy();
            short frame = deathFrame;
            int px = x;
            int py = y;
            int vx = pendingVelocity + scrollX;
            int vy = verticalVelocity;
            int sx = anim.scaleX;
            int sy = anim.scaleY;
            entity.offsetX = px;
            entity.offsetY = py;
            entity.speedX = vx;
            entity.speedY = vy;
            Animator corpse = entity.renderer;
            corpse.alpha = (byte) 2;
            corpse.setScale(sx, sy);
            corpse.setPosition(px, py);
            corpse.blendMode = (byte) 1;
            corpse.playFrom(frame, 1);
            GameScreen2.instance.addNode(entity);
            MovingSprite p = (MovingSprite) MovingSprite.SHARED.copy();
            p.configure(effectIdB, x, y - heightOffset, attackDir * 524288, -917504, 4, AppUtil.randomUpTo(205888), Math.abs(speed));
            GameScreen2.instance.addNode(p);
            short hitSound = onHitSound;
            if (hitSound != -1) {
                SoundEffect.playRandomVariant(hitSound);
            }
            GameScreen2.input.spawnHitParticles(this);
            GameScreen2.world.onSpriteRemoved(this);
            GameScreen2.instance.removeNode(this);
            return -actualDamage;
        }
        // Only damage of at least 1.0 updates the bar and hit effects.
        if ((actualDamage >> 16) > 0) {
            MovingSprite p;
            if (((StatModifier) Datum.table[dmgType]).active) {
                p = (MovingSprite) MovingSprite.SHARED.copy();
                p.configure(effectIdA, x, y - heightOffset, attackDir * 524288, -917504, 4, AppUtil.randomUpTo(205888), Math.abs(speed));
                GameScreen2.instance.addNode(p);
            }
            int j1 = 9;
            // Bar frame comes from the remaining share in whole units: health 30 of curveB 100
            // gives 30 * 10 / 100 = 3, so frame 6. Full health gives 10, capped at 9, so frame 0.
            j1 -= Math.min((health >> 16) * 10 / (curveB >> 16), 9);
            j.frameIndex = j1;
            j.visible = true;
            // Without flag 64, mesh 210 plays as the hit effect; nextEffectTime and effectOffset
            // time it for drawFrame in update.
            if ((flags & 64) == 0) {
                AnimatedMesh sprite = AnimatedMesh.instances[210];
                short lastFrame = sprite.lastFrame;
                short firstFrame = sprite.firstFrame;
                effectId = 210;
                int time = GameScreen2.cycle;
                nextEffectTime = lastFrame + time + 1;
                effectOffset = time - firstFrame;
            }
        }
        // An upward impulse below -51472 (about -0.79) with a flagged damage type launches the
        // actor into state 3 and plays the hurt clip.
        if ((impY < -51472) && ((StatModifier) Datum.table[dmgType]).flagged) {
            verticalVelocity = impY;
            behaviorState = 3;
            pendingVelocity = 0;
            if (scrollX != 0) {
                // A push to the right (scrollX > 0) turns the actor left, toward where the push
                // came from.
                setDirection(scrollX > 0 ? -1 : 1);
            } else {
                turnTowardPlayer(0);
            }
            anim.playFrom(hurtFrame, 0);
        }
        // Acts only if the actor is still idle, i.e. the launch above did not change its state.
        updateState();
        return actualDamage;
    }

    @Override
    public void onEvent(int delay) {
        statusFlags |= 4;
        stunEndTime = GameScreen2.cycle + delay;
        if (behaviorState == 3) {
            return;
        }
        enterStun();
    }

    public void applyPush(int closingSpeed) {
        // The push is scaled by inverseSpeed, as advance's impulse is, so actors with a larger
        // speed move less.
        int scaledX = AppUtil.fixedMultiply(0, inverseSpeed);
        int scaledY = AppUtil.fixedMultiply(closingSpeed, inverseSpeed);
        if ((scaledX | scaledY) != 0) {
            scrollX = scaledX;
            verticalVelocity += scaledY;
        }
    }

    /**
     * Returns the fixed-point x reachable ahead, trimmed by half the hit radius. It returns -1
     * when that reach is shorter than the gap to the hero less half of hitRadius and half of
     * hero.dashState.
     */
    public final int findGroundY(int i) {
        int acc = hitRadius;
        Hero hero = GameScreen2.input;
        int right = GameScreen2.world.distanceToBoundary(x >> 16, direction * i);
        int max = Math.abs((hero.x - x >> 16)) - acc / 2 - hero.dashState / 2;
        right -= acc / 2;
        if (right < max) {
            return -1;
        } else {
            return AppUtil.clampInt(x + (direction * (right << 16)), 0, GameScreen2.targetX);
        }
    }

    static {
        new ColorState();
        // Initial capacity 16.
        nearbyList = new ObjectStack(16);
    }
}
