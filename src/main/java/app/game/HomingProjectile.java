package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

/**
 * Projectile that periodically turns toward its target. Each retarget
 * step turns the heading by at most {@code turnRate}.
 */
public final class HomingProjectile extends Projectile
{
	// ==============================================================
	public static final HomingProjectile prototype2 = new HomingProjectile();

	// ==============================================================
	public int initialDelay;
	public int retargetInterval;
	public int turnRate;

	// ==============================================================
	public int stepX;
	/**
	 * stepX holds the launch speed and lastX the cycle of the next retarget; both are set in
	 * onActivate, not copied.
	 */
	public int lastX;

	// ==============================================================
	@Override
	public final void assign(Datum datum) {
		HomingProjectile proj = (HomingProjectile) datum;

		// Copy the homing variables
		initialDelay = proj.initialDelay;
		retargetInterval = proj.retargetInterval;
		turnRate = proj.turnRate;

		// Copy the projectile state
		super.assign(datum);
	}

	// ==============================================================
	@Override
	public final Datum copy() {
		return Datum.copyOf(HomingProjectile.prototype2, this);
	}

	// ==============================================================
	@Override
	public final Datum newInstance() {
		return new HomingProjectile();
	}

	// ==============================================================
	@Override
	public final void onActivate() {
		super.onActivate();

		// Store the launch speed and the first retarget time
		computeFrame();
		// Keep the launch power so every retarget rebuilds the velocity at the same speed.
		stepX = Emitter.POOL.paddingX;
		// The first retarget waits initialDelay cycles after activation.
		lastX = GameScreen2.cycle + initialDelay;
	}

	// ==============================================================
	@Override
	public final void update() {

		int v1 = GameScreen2.cycle - sortKey;
		int v2 = lifetime;
		Animator body = this.body;

		// Destroy after lifetime expires
		if (v1 > v2) {
			if (expireEffect != -1) {
				if (GameScreen2.isOnScreen(body)) {
					int x = AppUtil.randomUpTo(205888);
					PopupEffect.spawn(expireEffect, posX, posY, x, 65536);
				}
				GameScreen2.instance.removeNode(this);
			} else {
				explode(null);
			}
			return;
		}
		if (v1 > v2) {
			explode(null);
			return;
		}

		// Apply homing
		int currentTime = GameScreen2.cycle;
		// With retargetInterval 0, which readDatum also makes of 1, this runs every frame.
		if (currentTime >= lastX) {
			lastX = currentTime + retargetInterval;

			// Get the target
			GameEngine actor;
			if ((actor = state.target) != null)
			{
				// Find the angles to the target and of the flight
				int dx = actor.x;
				int v0 = actor.y - actor.heightOffset;
				int dx2 = dx  - posX;
				int dy2 = (v0 - posY);
				int dir1 = AppUtil.fixedAtan2(dy2, dx2);
				int dir2 = AppUtil.fixedAtan2(velY, velX);
				int turn = turnRate;

				// Scale the turn by the frame speed when retargeting every frame
				if (retargetInterval == 0) {
					// A per-frame turn follows the frame speed, as the movement does.
					turn = AppUtil.fixedMultiply(GameScreen2.speed, turn);
				}

				// Wrap the difference into half a turn either way
				int diff = dir1 - dir2;
				int dirDelta = diff % 411776;
				if (dirDelta > 205888) {
					dirDelta -= 411776;
				} else if (dirDelta < -205888) {
					dirDelta += 411776;
				}

				// Update the turn direction
				int dc = AppUtil.clampInt(dirDelta, -turn, turn);
				int dir3 = dir2 + dc;
				velX = AppUtil.fixedMultiply(stepX, AppUtil.fixedCosine(dir3));
				velY = AppUtil.fixedMultiply(stepX, AppUtil.fixedSin(dir3));
				body.setRotation(dir3);
			}
		}
		body.advance();

		// Advance the projectile
		int speed = GameScreen2.speed;
		int vx = AppUtil.fixedMultiply(speed, velX);
		posX += vx;
		int vy = AppUtil.fixedMultiply(speed, velY);
		posY += vy;
		body.setPosition(posX, posY);

		// Explode against the ground
		int groundY = GameScreen2.world.getLeftBound(posX);
		// This projectile never bounces; it explodes as soon as posY passes groundY.
		if (posY > groundY) {
			explode(null);
		} else {
			computeBounds(body);
		}
	}

	// ==============================================================
	@Override
	public final void readDatum(BitStreamReader r) {
		super.readDatum(r);

		// Read the homing parameters (turn rate given in degrees)
		initialDelay = r.readShort();
		retargetInterval = r.readShort();
		int angle = r.readShort();
		// Degrees to fixed-point angle: 45 gives 45 * 205888 / 180 = 51472.
		turnRate = angle * 205888 / 180;
		// Intervals of 0 or 1 both mean retarget every frame.
		if (retargetInterval <= 1) {
			retargetInterval = 0;
		}
	}
}
