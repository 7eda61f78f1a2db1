/*
 * Base for moving objects that each own an Animator and a reusable Region. It rebuilds the Region
 * from the animator's geometry, copies the animator's drawn bounds into the inherited edge fields,
 * and can scale the animator from a keyframed transform while a timed effect lasts. Subclasses
 * must supply advance and may override onEvent and isBlocking.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import game.render.Region;
import game.render.Transform2D;

public abstract class GameEngine extends GameObject {
	public int scrollX;
	public int direction;
	public short armorFront;
	public short armorBack;
	public int heightOffset;
	public int x;
	public int y;
	public int pendingDeltaX;
	public int pendingDeltaY;
	public int pendingVelocity;
	public int verticalVelocity;
	public final Animator movement;
	public final Region shape;

	public GameEngine() {
		this.movement = new Animator();
		this.shape = new Region();
	}

	/**
	 * Returns false unless distance is an exact multiple of speed, and only then rolls a
	 * percentage with offset. For example, distance 10 with speed 5 rolls, while speed 4 returns
	 * false. A speed of 0 throws ArithmeticException.
	 */
	public static boolean isStepValid(int distance, int offset, int speed) {
		if (distance % speed != 0) {
			return false;
		} else {
			return AppUtil.rollPercent(offset);
		}
	}

	/**
	 * The sign bit of the difference gives -1 when to is below from, otherwise 1. For example,
	 * from 5 to 3 gives -1, and 3 to 5 or 3 to 3 gives 1. A difference that overflows int flips
	 * the result.
	 */
	public static int directionOf(int from, int to) {
		return (to - from >> 31) * 2 + 1;
	}

	@Override
	public final Region createShape() {
		Region region = this.shape;
		// Clearing the vertex count lets the same Region be refilled on every call instead of
		// growing.
		region.vertexCount = 0;
		this.movement.appendGeometry(region);
		return region;
	}

	@Override
	public final void refreshBounds() {
		this.movement.drawBounds();
		// boundsA is shared static state filled by drawBounds, so it must be read straight after
		// that call.
		this.left = (short) ((int) AnimatedMesh.boundsA.left);
		this.top = (short) ((int) AnimatedMesh.boundsA.top);
		this.right = (short) ((int) AnimatedMesh.boundsA.right);
		this.bottom = (short) ((int) AnimatedMesh.boundsA.bottom);
	}

	public abstract int advance(int speedScale, int velX, int velY, int angle, int weight);

	public void onEvent(int event) {
	}

	public boolean isBlocking() {
		return false;
	}

	public final void drawFrame(int animIndex, int startTime, int endTime, int offsetX, int offsetY) {
		if (GameScreen2.cycle < endTime) {
			// Elapsed time is the current time minus startTime scaled by 264, converted to float
			// units.
			float elapsed = GameHelpers.toFloatUnits(GameScreen2.time - startTime * 264);
			AnimatedMesh mesh = AnimatedMesh.instances[animIndex];
			Transform2D identity = Transform2D.identity;
			// The top 8 bits of playhead hold the transform count, and the low 24 bits hold the
			// base index, with six floats per transform.
			int transformCount = mesh.playhead >> 24;
			Transform2D transform;
			if (transformCount <= 0) {
				transform = null;
			} else {
				float clamped = AppUtil.clampFloat(elapsed, 0.0F, mesh.frameCount);
				// Elapsed is clamped to 0..frameCount, and the index is capped so that an elapsed
				// value equal to frameCount still uses the last frame.
				int frameIndex = Math.min((int) clamped, mesh.frameCount - 1);
				// Each frame has 7 packed entries; the 5th holds the transform segment
				int cell = AnimatedMesh.cellInfo[frameIndex * 7 + mesh.baseOffset + 4];
				// The cell packs an end in bits 0-11, a start in bits 12-23 and a key index in
				// bits 24-31. The blend factor is (clamped - start) / (end - start); for example,
				// start 2, end 6 and clamped 4 give 0.5.
				int cellStart = cell >> 12 & 4095;
				int base = (mesh.playhead & 16777215) * 6;
				int stride = transformCount * 6;
				int from = (cell >> 24 & 255) * stride + base;
				float[] scratch = AnimatedMesh.scratch;
				transform = AnimatedMesh.transformA;
				AnimatedMesh.extractLinearParams(transform, (clamped - cellStart) / ((cell & 4095) - cellStart), scratch, from, from + stride, identity);
			}

			if (transform != null) {
				// Only the diagonal terms m00 and m11 are used, and they scale the offsets into
				// the animator's scale.
				int originX = (int) ((float) offsetX * transform.m00);
				int originY = (int) ((float) offsetY * transform.m11);
				this.movement.setScale(originX, originY);
			}

		}
	}
}
