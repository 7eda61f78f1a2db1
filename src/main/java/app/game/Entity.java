package app.game;

import app.util.AppUtil;
import game.render.ColorState;

/**
 * Base for objects launched from an {@link Emitter} slot. Computes the
 * launch position, direction and speed into {@link Emitter#POOL}.
 */
public abstract class Entity extends GameObject
{
	// ==============================================================
	static {
		new ColorState();
		new ColorState();
	}

	// ==============================================================
	public Emitter state;
	public int slot;

	// ==============================================================
	public final void computeFrame() {
		// Compute the launch frame for the emitter slot
		Emitter state = this.state;
		int slot = this.slot;
		ColorState color = state.canvas.transform;

		// Read the slot's record (eight entries per slot)
		int base = slot << 3;
		// Each slot takes eight ints; slot 2 starts at 16, and offsets 1 to 6 are read, so entries
		// 17 to 22.
		int[] af = state.frameData;
		int scrollX  = af[base + 1];
		int scrollY  = af[base + 2];
		int factor   = af[base + 3];
		int frameSec = af[base + 4];
		int offset   = af[base + 5];
		int power    = af[base + 6];

		// Compute the translation part of the transform
		int ax0 = AppUtil.fixedMultiply(color.scaleX, scrollX);
		// Map the scroll position through the 2x2 part of the canvas transform, then add its
		// translation, all in 16.16 fixed point.
		int ax0y0 = ax0 + AppUtil.fixedMultiply(color.skewY, scrollY);
		int tx = ax0y0 + (color.translateX);
		int ay0 = AppUtil.fixedMultiply(color.skewX, scrollX);
		int ax1 = ay0 + AppUtil.fixedMultiply(color.scaleY, scrollY);
		int ty = ax1 + (color.translateY);

		// Compute the direction coefficients
		TransformSprite canvas = state.canvas;
		int sinA = canvas.sinAngle;
		int cosA = canvas.cosAngle;
		// Rotate the (factor, frameSec) pair by the canvas angle to get the launch direction.
		int ay0x00 = AppUtil.fixedMultiply(sinA, factor);
		int dx   = ay0x00 + AppUtil.fixedMultiply(-cosA, frameSec);
		int ay1 = AppUtil.fixedMultiply(cosA, factor);
		int sx2   = ay1 + AppUtil.fixedMultiply(sinA, frameSec);

		// Negate the x direction when the canvas is mirrored
		int scaleX = canvas.scaleX;
		// maskX is -1 for a negative scaleX and 0 otherwise, so dxp becomes -dx or dx without a
		// branch.
		int maskX   = scaleX >> 31;
		int dxp  = (dx & ~maskX) - (dx & maskX);

		// Apply the target
		int scaledDistance;

		// Determine the kind of emitter
		short kind = state.kind;
		switch (kind)
		{
		// 1) Limit the speed by the distance to the target
		case 2:

			// Ignore if not targeted
			GameEngine actor;
			if ((actor = state.target) == null) break;

			// Find the distance
			int distance = AppUtil.computeDistanceScale(tx, ty, actor.x, actor.y - actor.heightOffset, offset);

			// Compute the scaled distance
			if (distance <= 0) break;
			// A non-positive distance leaves power unchanged; otherwise power is capped at the
			// distance.
			scaledDistance = distance;
			power = Math.min(power, scaledDistance);
			break;

		// 2) Aim at the target when it lies within the allowed angle
		case 1:

			// Ignore if not targeted
			if ((actor = state.target) == null) break;
			scaledDistance = actor.y;
			int altitude = actor.heightOffset;
			int dy = scaledDistance - altitude - ty;
			int dxab = actor.x - tx;

			// Compute the angle between the launch direction and the target
			int fx = dxab;
			int fy = dy;
			int t = AppUtil.fixedAtan2(fy, fx);
			int ax = dxp;
			int ay = sx2;
			int at = AppUtil.fixedAtan2(ay, ax);
			int diff = t - at;

			// Wrap the difference into half a turn either way
			int angle = diff % 411776;
			// 411776 is a full turn and 205888 half of one; the remainder keeps the sign of diff,
			// so 300000 becomes -111776.
			if (angle > 205888) {
				angle -= 411776;
			} else if (angle < -205888) {
				angle += 411776;
			}

			// Check if the target falls outside of the maximum angle
			if (Math.abs(angle) >= state.angle) break;

			// Change the launch direction
			dxp  = AppUtil.fixedCosine(t);
			sx2  = AppUtil.fixedSin(t);
		}

		// Write the result to the shared layout
		Layout canvas2 = Emitter.POOL;
		// One shared static layout holds the result, so callers must read Emitter.POOL right after
		// computeFrame, before another entity computes its frame.
		canvas2.left = tx;
		canvas2.top = ty;
		canvas2.right = dxp;
		canvas2.bottom = sx2;
		canvas2.paddingX = power;
		canvas2.paddingY = canvas.scaleY;
		canvas2.gap = Math.abs(state.source.speed);
	}

	// ==============================================================
	public void attach(Emitter state, int slot) {
		this.state = state;
		this.slot = slot;
	}
}

//##################################################################
//# END CLASS
//##################################################################
