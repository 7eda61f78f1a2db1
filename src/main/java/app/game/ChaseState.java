package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

public final class ChaseState extends Actor {
    /**
     * Prototype instance used when copying.
     */
    public static final ChaseState INSTANCE = new ChaseState();

    /**
     * Emitter driven while waiting to attack.
     */
    public final Emitter motion = new Emitter();
    public short minDistance;
    public short maxDistance;
    /**
     * Animation clip played while moving to the target position.
     */
    public short patternIndex;
    public int targetPosition;

    /**
     * Rewinds the emitter and resets all state.
     */
    @Override
    public final void reset() {
        Emitter emitter = motion;
        emitter.phase = 0;
        emitter.elapsed = emitter.loops;
        emitter.startStamp = GameScreen2.cycle - emitter.frameCount;
        resetAll();
    }

    /**
     * Enters state 9, moving away from the given object.
     *
     * @param target The object that hit this one.
     */
    @Override
    public final void onTouched(AnimatedSprite target) {
        // Repeated hits while already in state 9 do not restart the flight or its velocity.
        if (behaviorState == 9) {
            return;
        }

        behaviorState = 9;
        // Velocity away from the target, or by the facing direction when level with it
        int dx = x - target.x;
        // v >> 31 is -1 for negative v and 0 otherwise, so this gives -1 or +1: dx = -5 gives -1,
        // dx = 3 gives 1. A zero direction counts as +1.
        int dir = ((dx != 0 ? dx : direction) >> 31) * 2 + 1;
        pendingVelocity = dir * curveA;
        scrollX = 0;
    }

    /**
     * Resolves pending state overrides before the frame tick.
     * Ends state 6 at once, and state 7 while away from the target position.
     */
    @Override
    public final void updateState() {
        if (behaviorState == 6) {
            resetAll();
        } else {
            if (behaviorState == 7 && x != targetPosition) {
                resetAll();
            }
        }
        super.updateState();
    }

    /**
     * Picks a column at attack range from the player, trying this object's side first.
     * Fails when the column found is less than one column away.
     */
    public final boolean findPatrolPoint() {
        // -1 when this object is left of the player, +1 otherwise (equal x counts as right), so
        // the scan starts on this object's own side.
        int dx = (x - GameScreen2.input.x >> 31) * 2 + 1;

        int columnIndex = scanTargetColumn(dx);
        if (columnIndex == -1) {
            columnIndex = scanTargetColumn(-dx);
            if (columnIndex == -1) {
                return false;
            }
        }

        // Columns are whole units of 16.16 fixed-point x; a column less than 1.0 (65536) away is
        // rejected, e.g. x = 5.5 and column 5.
        int distance = (columnIndex << 16) - x;
        if (Math.abs(distance) < (1 << 16)) {
            return false;
        }

        targetPosition = (columnIndex << 16);

        return true;
    }

    /**
     * Returns whether an attack can start: the player is in range and the emitter is ready.
     *
     * @return {@code true} if a valid attack target exists.
     */
    public final boolean isReadyToAttack(boolean useRange) {
        return isInMeleeRange(useRange) && motion.shouldTrigger();
    }

    /**
     * Copies the emitter and range settings from the given source datum.
     */
    @Override
    public final void assign(Datum other) {
        // Throws ClassCastException unless the source is a ChaseState.
        ChaseState source = (ChaseState) other;
        Emitter that = source.motion;
        this.motion.copyFrom(that);
        minDistance = source.minDistance;
        maxDistance = source.maxDistance;
        patternIndex = source.patternIndex;

        // Propagate to base MovingObject
        Actor src = source;
        // targetPosition is not copied and keeps its current value.
        copyFrom(src);
    }

    /**
     * Tests distance/direction gates for melee trigger.
     * Compares tile-space distance against min/max range bounds.
     *
     * @param useRange whether the player must be on the facing side
     * @return {@code true} if all gates pass.
     */
    public final boolean isInMeleeRange(boolean useRange) {
        // Compare distance squared against range bounds
        int px = GameScreen2.input.x >> 16;
        int py = GameScreen2.input.y >> 16;
        int cx = x >> 16;
        int cy = y >> 16;
        int dx = px - cx;
        int dy = py - cy;

        // Direction gate
        if (useRange) {
            // The player must be on the side direction points to; a dx of 0 and a zero direction
            // both count as the positive side.
            if ((dx >> 31) != (direction >> 31)) {
                return false;
            }
        }

        // Distance² gate
        int distSq = dx * dx + dy * dy;
        // Squared whole-unit distances avoid a square root; both bounds are inclusive. dx = 3, dy
        // = 4 gives 25, which passes minDistance 4 (16) and maxDistance 5 (25).
        int rangeSq = (int) minDistance;
        if (distSq < rangeSq * rangeSq) {
            return false;
        }
        int maxSq = (int) maxDistance;
        return distSq <= maxSq * maxSq;
    }

    @Override
    public final Datum newInstance() {
        return new ChaseState();
    }

    @Override
    public final Datum copy() {
        return Datum.copyOf(INSTANCE, this);
    }

    /**
     * Starts the emitter, then activates the base object.
     */
    @Override
    public final void onActivate() {
        int initialDelayFrames = curveD;
        motion.start(this, movement, initialDelayFrames);
        super.onActivate();
    }

    /**
     * Per-frame update: runs the behaviour of the current state.
     */
    @Override
    public final void update() {
        lastFrameTime = GameScreen2.cycle;
        move();
        updateSight();
        Animator animator = movement;
        animator.advance();
        int mode = behaviorState;
        Emitter emitter = motion;

        switch (mode) {
            case 0:
                if (!animator.isPlaying()) {
                    animator.playRandom(idleFrames);
                }
                // 0 means the player was last seen on this very cycle.
                int inactiveFrames = GameScreen2.cycle - lastSeenTime;
                // Every break out of this block skips the remaining checks but still reaches
                // tryPlaySound.
                decide:
                {
                    // Attack or reposition right after the last sighting
                    if (inactiveFrames == 0 && hitStreak >= GameHelpers.toScreenUnits(stopDistance)) {
                        if (isReadyToAttack(true)) {
                            behaviorState = 8;
                            pendingVelocity = 0;
                            emitter.activateFrame();
                            break decide;
                        }
                        // If not in attack range, check chase trigger
                        if (findPatrolPoint()) {
                            startPursuit();
                            break decide;
                        }
                    }
                    // Timer not expired — no position change
                    if (!checkTimeStep()) {
                        break decide;
                    }

                    // Move to a new position after a while
                    if (inactiveFrames > stunDuration) {
                        if (GameEngine.isStepValid(jumpCount, chaseRange, lifeMultiplier)) {
                            if (findTargetY()) {
                                behaviorState = 6;
                                // Velocity toward targetPosition is capped at curveA: a distance
                                // of 3 * curveA gives curveA.
                                int delta = targetPosition - x;
                                pendingVelocity = AppUtil.clampInt(delta, -curveA, curveA);
                                animator.playFrom(patternIndex, 0);
                                break decide;
                            }
                        }
                    }
                    // Cooldown active & can turn → reverse
                    if (inactiveFrames > 0) {
                        if (GameEngine.isStepValid(jumpCount, jumpHeight, speedMultiplier)) {
                            setDirection(-direction);
                            break decide;
                        }
                    }
                    // At terrain edge → turn around
                    int distToEdge = GameScreen2.world.distanceToBoundary(x >> 16, direction * 128);
                    if (distToEdge < 128) {
                        setDirection(-direction);
                        break decide;
                    }
                    if (collidesWithOther()) {
                        if (findTargetY()) {
                            behaviorState = 6;
                            int delta = targetPosition - x;
                            pendingVelocity = AppUtil.clampInt(delta, -curveA, curveA);
                            animator.playFrom(patternIndex, 0);
                            move();
                        }
                    }
                }
                tryPlaySound();
                break;
            case 1:
                updateRespawn();
                break;
            case 2:
                updateDying();
                break;
            case 3:
                updateIdle();
                break;
            case 4:
                slowDown();
                break;
            case 6: {
                // Walk toward the target position
                int maxSpeed = curveA;
                int delta = targetPosition - x;
                // Within curveA of the target the velocity equals the remaining distance; it
                // becomes 0 only when x equals targetPosition exactly.
                pendingVelocity = AppUtil.clampInt(delta, -maxSpeed, maxSpeed);
                if (pendingVelocity == 0) {
                    resetAll();
                }
                tryPlaySound();
                break;
            }
            case 7: {
                // High-speed pursuit toward engagement target
                int maxSpeed = curveA;
                int doubleSpeed = maxSpeed * 2;
                int delta = targetPosition - x;
                pendingVelocity = AppUtil.clampInt(delta, -doubleSpeed, doubleSpeed);
                // Decisions are taken only within 4 * curveA of the target; farther away the
                // object keeps moving at up to twice curveA.
                if (Math.abs(delta) <= maxSpeed * 4) {
                    if (!inSight(sightDistance, sightDistance, sightHeight)) {
                        resetAll();
                    } else {
                        if (isReadyToAttack(false)) {
                            // tryEngage returns true after entering state 1; only otherwise does
                            // the attack wait in state 8 begin.
                            if (!tryEngage()) {
                                behaviorState = 8;
                                pendingVelocity = 0;
                                emitter.activateFrame();
                            }
                        } else {
                            // Out of range → look for another column
                            if (findPatrolPoint()) {
                                // Faces the player before heading to the new column.
                                turnToward(GameScreen2.input.x - x);
                                startPursuit();
                            } else if (!tryEngage()) {
                                resetAll();
                            }
                        }
                    }
                }
                tryPlaySound();
                break;
            }
            case 8:
                if (animator.isPlaying()) {
                    // Advance timing and check for attack trigger
                    emitter.update(GameScreen2.input);
                } else if (isInMeleeRange(true)) {
                    if (emitter.shouldTrigger()) {
                        emitter.activateFrame();
                    } else if (AppUtil.rollPercent(50)) {
                        // Try to move to another column
                        if (findPatrolPoint()) {
                            startPursuit();
                        } else {
                            animator.playRandom(idleFrames);
                        }
                    } else {
                        // Replay idle animation during wait
                        animator.playRandom(idleFrames);
                    }
                } else {
                    // Out of range → exit attack-wait
                    emitter.stop();
                    resetAll();
                }
                tryPlaySound();
                break;
            case 9: {
                // For two cycles after a collision, x is set directly and the rest of state 9 is
                // skipped; the base update still runs.
                if (GameScreen2.cycle - lastCollisionTime < 2) {
                    // Collision response — bypass controller
                    int speed = GameScreen2.speed;
                    // Removes the pending delta before adding the scaled velocity, then clears it
                    // so it is not removed twice; the result is clamped to [0, targetX].
                    int offset = x - pendingDeltaX;
                    x = AppUtil.clampInt(AppUtil.fixedMultiply(speed, pendingVelocity) + offset, 0, GameScreen2.targetX);
                    pendingDeltaX = 0;
                    break;
                }
                if (isReadyToAttack(true)) {
                    // In Position & Facing Player
                    behaviorState = 8;
                    pendingVelocity = 0;
                    emitter.activateFrame();
                    break;
                }
                if (findPatrolPoint()) {
                    startPursuit();
                    break;
                }
                // Neither an attack nor a new column was found: leave state 9.
                resetAll();
            }
            break;
            default:
                break;
        }
        super.update();
    }

    /**
     * Searches for a position within twice the hit radius and stores it as the target position.
     */
    public final boolean findTargetY() {
        // Flag 0x40 keeps the full hitRadius as clearance; otherwise half is used (hitRadius 10
        // gives 10 or 5).
        int stopDist = (flags & 0x40) != 0 ? hitRadius : (hitRadius / 2);
        int startCol = maxHealth;
        int range = hitRadius * 2;

        int yColumn = findWallX(startCol, range, stopDist);
        // -1 means no position fits; targetPosition stays unchanged.
        if (yColumn == -1) {
            return false;
        }
        targetPosition = yColumn;
        return true;
    }

    /**
     * Finds a column between the minimum and maximum distance from the player on one side,
     * stopping short of a boundary in the fine and coarse grids.
     *
     * @param direction 1 = right of the player, -1 = left of the player.
     * @return the column, or -1 if none fits.
     */
    public final int scanTargetColumn(int direction) {
        // Find nearest player column
        int selfColumn = x >> 16;
        int targetColumn = GameScreen2.input.x >> 16;
        int targetDistance = minDistance + maxDistance;
        // Aims at the midpoint of the allowed range, truncated: min 4 and max 10 give 7 columns
        // from the player, on the side given by direction.
        int columnOffset = (targetDistance / 2) * direction;
        int startColumn = columnOffset + targetColumn;
        // Already at the aim column, so no scan is needed.
        if (selfColumn == startColumn) {
            return startColumn;
        }
        // Scan for wall boundaries along direction
        int stopDist = (flags & 0x40) != 0 ? hitRadius : (hitRadius / 2);
        int searchDir = startColumn - selfColumn;
        // The scan overshoots the aim by stopDist in the travel direction, and stepping back
        // afterward leaves stopDist of clearance. Self 50, aim 80, stopDist 5: the scan runs to
        // 85; with no boundary the result is 80, with a boundary at 70 it is 65.
        int stepDist = ((searchDir >> 31) * 2 + 1) * stopDist;
        int blocked = GameScreen2.world.findBoundary(selfColumn, startColumn + stepDist);
        // A boundary within stopDist of the start leaves no room to move.
        if (Math.abs(blocked - selfColumn) <= stopDist) {
            // Blocked at once — stay if already within range of the player
            int collDist = Math.abs(selfColumn - targetColumn);
            if (collDist >= minDistance && collDist <= maxDistance) {
                return selfColumn;
            }
            return -1;
        }
        blocked = blocked - stepDist;
        // Stepping back must not bring the column closer to the player than minDistance.
        if (Math.abs(blocked - targetColumn) < minDistance) {
            return -1;
        }
        return blocked;
    }

    /**
     * Enters state 7 and moves toward the target position.
     */
    public final void startPursuit() {
        behaviorState = 7;
        int delta = targetPosition - x;
        int maxSpeed = curveA;
        // Capped at twice curveA, as in state 7.
        pendingVelocity = AppUtil.clampInt(delta, -maxSpeed * 2, maxSpeed * 2);
        Animator animator = movement;
        // With jumpHeight 0 the clip is set directly and mirrored instead of turning the object;
        // mirrored when facing differs from the sign of delta (0 counts as +1).
        if (jumpHeight == 0) {
            boolean mirrored = direction != ((delta >> 31) * 2 + 1);
            int frameIndex = patternIndex;
            animator.clipIndex = (short) frameIndex;
            AnimatedMesh mesh = AnimatedMesh.instances[frameIndex];
            animator.clip = mesh;
            animator.setRange(mesh.firstFrame, mesh.lastFrame, 0, mirrored);
        } else {
            turnToward(delta);
            int frameIndex = patternIndex;
            // The clip restarts only when a different clip is playing, so repeated pursuits do not
            // rewind it.
            if ((animator.clipIndex != frameIndex)) {
                animator.playFrom(frameIndex, 0);
            }
        }
    }

    /**
     * Reacts to a player behind this object: waits in state 1 if a reaction delay is set,
     * otherwise turns toward the player.
     *
     * @return {@code true} if state 1 was entered.
     */
    public final boolean tryEngage() {
        int deltaX = GameScreen2.input.x - x;

        // False with no change when the player is already on the facing side (a deltaX of 0 counts
        // as positive).
        if (deltaX >> 31 == direction >> 31) return false;
        if (reactionDelay > 0) {
            behaviorState = 1;
            // State 1 waits reactionDelay cycles before the next action.
            nextActionTime = GameScreen2.cycle + reactionDelay;
            return true;
        }
        // Set direction toward engagement target
        turnToward(deltaX);
        return false;
    }

    @Override
    public final void readDatum(BitStreamReader bitReader) {
        super.readDatum(bitReader);
        // Emitter frames are present only when this bit is set; the read order must match the
        // stream.
        if (bitReader.readBit()) {
            motion.readFrames(bitReader);
        }
        maxDistance = (short) bitReader.readShort();
        // minDistance is optional and defaults to half of maxDistance, truncated (9 gives 4), so
        // maxDistance must be read first.
        minDistance = (short) (bitReader.readBit() ? bitReader.readShort() : (maxDistance / 2));
        patternIndex = (short) bitReader.readShort();
        deathFrame = (short) bitReader.readShort();
        hurtFrame = (short) bitReader.readShort();
    }
}
