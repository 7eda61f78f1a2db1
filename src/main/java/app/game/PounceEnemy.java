/*
 * An enemy whose update runs a state machine on behaviorState. State 0 patrols and turns at edges,
 * 6 walks toward a target from findWallX, and 7 charges toward a point locked beside the player.
 * State 8 plays the strike and tests its damage box once, on the hit cycle; states 1 to 4 go to
 * base handlers. tryStrike is the shared decision point: with the player seen this cycle, it
 * strikes if the player is in the frontal box, or else locks a target and charges. cooldownEnd
 * both spaces strikes apart and marks the hit cycle.
 */
package app.game;

import app.util.AppUtil;
import game.render.Region;
import mojo.BitStreamReader;
import mojo.Datum;

/** Enemy that walks toward the player and strikes at close range. */
public final class PounceEnemy extends Actor {

	public static final PounceEnemy PROTOTYPE = new PounceEnemy();

	/**
	 * Cycles from the start of a strike to the hit; beginStrike adds it to the current cycle.
	 */
	public short respawnDelay;
	/**
	 * Width of the damage box; three quarters of it is the reach tested before striking.
	 */
	public short bodyWidth;
	public short bodyHeight;
	/**
	 * Applied through checkCollision when the strike lands.
	 */
	public Modifier projectile;
	public short walkAnim;
	public short strikeAnim;

	/** Cycle on which the current strike hits. */
	public int cooldownEnd;
	/** Target x, in 16.16 fixed point. */
	public int targetX4;

	@Override
	public final Datum copy() { return Datum.copyOf(PROTOTYPE, this); }

	@Override
	public final Datum newInstance() { return new PounceEnemy(); }

	@Override
	public final void assign(Datum f_) {
		final PounceEnemy src = (PounceEnemy)f_;
		respawnDelay = src.respawnDelay;
		bodyWidth    = src.bodyWidth;
		bodyHeight   = src.bodyHeight;
		projectile   = src.projectile;
		walkAnim     = src.walkAnim;
		strikeAnim   = src.strikeAnim;
		copyFrom(src);
	}

	@Override
	public final void readDatum(BitStreamReader reader) {
		super.readDatum(reader);
		respawnDelay = (short)reader.readShort();
		bodyWidth    = (short)reader.readShort();
		bodyHeight   = (short)reader.readShort();
		projectile = new Modifier(0);
		projectile.readDatum(reader);
		walkAnim   = (short)reader.readShort();
		strikeAnim = (short)reader.readShort();
		// deathFrame and hurtFrame come last in the record, after this class's own fields.
		deathFrame = (short)reader.readShort();
		hurtFrame = (short)reader.readShort();
	}

	@Override
	public final void onActivate() {
		// A far-past value so the cooldown test in isInStrikeRange passes soon after activation.
		cooldownEnd = -1000;
		super.onActivate();
	}

	@Override
	public final void reset() {
		// Reset restarts the cooldown from the current cycle.
		cooldownEnd = GameScreen2.cycle;
		resetAll();
	}

	@Override
	public final void updateState() {
		final int state = behaviorState;
		// Ending a walk (6), or an unfinished charge (7, not yet at the target), through a state
		// update resets the enemy.
		if (state == 6) {
			resetAll();
		} else if (state == 7 && x != targetX4) {
			resetAll();
		}
		super.updateState();
	}

	/** Whether the player stands in front of this enemy, within strike reach. */
	public final boolean isInStrikeRange() {
		// Three gates must pass: turnSpeed cycles since cooldownEnd, the player seen this cycle,
		// and hitStreak of at least the stop distance.
		if (GameScreen2.cycle - cooldownEnd < turnSpeed) return false;
		if (GameScreen2.cycle - lastSeenTime > 0) return false;
		if (hitStreak < GameHelpers.toScreenUnits(stopDistance)) return false;

		// The box reaches three quarters of the body width ahead on the facing side and body
		// height above the feet. Width 40 at x 100 facing left spans 70 to 100.
		final int w = bodyWidth * 3 / 4;
		final int h = bodyHeight;
		final int cx = x >> 16;
		final int cy = y >> 16;
		final int x0 = direction < 0 ? cx - w : cx;
		final int x1 = direction < 0 ? cx     : cx + w;
		return Region.intersectsBox(GameScreen2.input.getShape(), x0, cy - h, x1, y >> 16);
	}

	public final boolean tryLockTarget() {
		if (GameScreen2.cycle - lastSeenTime > 0) return false;
		if (hitStreak < GameHelpers.toScreenUnits(stopDistance)) return false;
		final int targetOriginX = GameScreen2.input.x >> 16;
		// Aims half a body width short of the player, on the side the enemy faces from.
		final int targetX = targetOriginX - bodyWidth * direction / 2;
		int dist = targetX - (x >> 16);
		// Compares sign bits. Unless flag 128 is set, the target must lie ahead, so facing right
		// (1) with dist -5 fails.
		if ((flags & 128) == 0 && (dist >> 31) != (direction >> 31)) return false;

		final int reach = Math.abs(dist);
		// The path must stay clear of the world boundary for its full length.
		if (GameScreen2.world.distanceToBoundary(x >> 16, dist) < reach) return false;

		// Stored in 16.16 so it compares directly with x.
		targetX4 = targetX << 16;
		return true;
	}

	public final boolean tryStrike() {
		// Decisions are made only on cycles when the player was seen.
		if (lastSeenTime != GameScreen2.cycle) return false;
		if (isInStrikeRange()) {
			beginStrike();
			return true;
		}
		if (tryLockTarget()) {
			beginCharge();
			return true;
		}
		return false;
	}

	public final void beginCharge() {
		behaviorState = 7;
		turnToward(GameScreen2.input.x - x);
		final int step = curveA * 2;
		// The step is clamped to twice curveA each way and never exceeds the remaining distance.
		pendingVelocity = AppUtil.clampInt(targetX4 - x, -step, step);
		final Animator anim = movement;
		if (anim.clipIndex != walkAnim) anim.playFrom(walkAnim, 0);
	}

	public final void beginStrike() {
		behaviorState = 8;
		pendingVelocity = 0;
		final Animator anim = movement;
		anim.playFrom(strikeAnim, 1);
		// The hit lands respawnDelay cycles after the strike starts; case 8 watches for that
		// cycle.
		cooldownEnd = GameScreen2.cycle + respawnDelay;
		if (spawnSound != -1) SoundEffect.playRandomVariant(spawnSound);
	}

	@Override
	public final void update() {
		Actor.lastFrameTime = GameScreen2.cycle;
		move();
		updateSight();

		final Animator anim = movement;
		anim.advance();
		switch (behaviorState) {
		case 0:
			patrol: {
				if (!tryStrike()) {
					if (!anim.isPlaying()) anim.playRandom(idleFrames);
					int d = GameScreen2.cycle - lastSeenTime;
					if (checkTimeStep()) {
						// After more than stunDuration cycles unseen, a passing step check can
						// send the enemy walking to a target from findWallX.
						if (d > stunDuration && GameEngine.isStepValid(jumpCount, chaseRange, lifeMultiplier)) {
							final int t = findWallX(maxHealth, hitRadius * 2, hitRadius / 2);
							if (t != -1) {
								targetX4 = t;
								behaviorState = 6;
								pendingVelocity = direction * curveA;
								anim.playFrom(walkAnim, 0);
								break patrol;
							}
						}
						// Turns around when the player was recently unseen and the step check
						// passes, or when a boundary is less than one body width ahead.
						if (d > 0 && GameEngine.isStepValid(jumpCount, jumpHeight, speedMultiplier)) {
							setDirection(-direction);
						} else if (GameScreen2.world.distanceToBoundary(x >> 16, direction * bodyWidth) < bodyWidth) {
							setDirection(-direction);
						} else if (collidesWithOther()) {
							final int t = findWallX(maxHealth, hitRadius * 2, hitRadius / 2);
							if (t != -1) {
								targetX4 = t;
								behaviorState = 6;
								pendingVelocity = direction * curveA;
								anim.playFrom(walkAnim, 0);
								move();
							}
						}
					}
				}
			}
			tryPlaySound();
			break;

		case 6: {
			if (!tryStrike()) {
				final int cap = curveA;
				pendingVelocity = AppUtil.clampInt(targetX4 - x, -cap, cap);
				// Reaching the target with no strike available ends the walk.
				if (pendingVelocity == 0 && !tryStrike()) resetAll();
			}
			tryPlaySound();
			break;
		}

		case 7:
			if (isInStrikeRange()) {
				beginStrike();
			} else {
				// faceDir is -1 when the player is to the left and 1 otherwise, taken from the
				// sign bit of the difference.
				final int faceDir = ((GameScreen2.input.x - x) >> 31) * 2 + 1;
				if (direction != faceDir && tryLockTarget()) beginCharge();

				final int s = curveA;
				final int cap = s * 2;
				final int d = targetX4 - x;
				pendingVelocity = AppUtil.clampInt(d, -cap, cap);
				// Within four curveA of the target, the enemy re-locks and charges again, or gives
				// up.
				if (Math.abs(d) <= s * 4) {
					if (tryLockTarget()) {
						turnToward(GameScreen2.input.x - x);
						beginCharge();
					} else {
						resetAll();
					}
				}
			}
			tryPlaySound();
			break;

		case 8:
			if (!anim.isPlaying()) {
				// Once the animation ends, an immediate follow-up strike is allowed; otherwise the
				// enemy resets.
				cooldownEnd = GameScreen2.cycle;
				if (!tryStrike()) resetAll();
			} else if (GameScreen2.cycle == cooldownEnd) {
				// Moving cooldownEnd off the current cycle makes the damage box test run once per
				// strike.
				cooldownEnd--;
				final short reach = bodyHeight;
				final int w = bodyWidth;
				final Modifier strike = projectile;
				final int cx = x >> 16;
				final int cy = y >> 16;
				final int hitLeft = direction < 0 ? cx - w : cx;
				final int hitRight = direction < 0 ? cx     : cx + w;
				// This box uses the full body width, which is wider than the three-quarter box
				// that triggered the strike.
				if (Region.intersectsBox(GameScreen2.input.getShape(), hitLeft, cy - reach, hitRight, y >> 16))
					checkCollision(strike);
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
		}
		super.update();
	}
}
