/*
 * Base datum for scene objects. It carries previous, next and parent links, a position packing x
 * and y into 16-bit halves, short edge bounds and a shape cache keyed by the host frame counter.
 * Subclasses override createShape, draw, update and the other empty hooks.
 */
package app.game;

import app.mesh.AnimatedMesh;
import game.render.Region;
import mojo.Datum;
import mojo.GameHost;

public class GameObject extends Datum {
	public boolean active;
	public int position;
	public short left;
	public short top;
	public short right;
	public short bottom;
	public int anchorX;
	public int anchorY;
	public int sortKey;
	public GameObject previous;
	public GameObject next;
	public int cacheFrame;
	public Region cachedShape;
	public GameObject parent;

	public GameObject() {
		// New objects start with the largest sort key.
		this.sortKey = Integer.MAX_VALUE;
	}

	/**
	 * Only active and position are copied. Bounds and sort key go back to their defaults, and all
	 * listeners are removed.
	 */
	public final void copyFrom(GameObject other) {
		this.active = other.active;
		this.position = other.position;
		this.left = 0;
		this.top = 0;
		this.right = 0;
		this.bottom = 0;
		this.sortKey = Integer.MAX_VALUE;
		this.removeAllListeners();
	}

	public final Region getShape() {
		int frame = GameHost.frameCounter;
		// createShape runs at most once per frame counter value, and later calls in the same frame
		// return the cached result, even if it is null.
		if (this.cacheFrame == frame) {
			return this.cachedShape;
		} else {
			this.cacheFrame = frame;
			this.cachedShape = this.createShape();
			return this.cachedShape;
		}
	}

	public Region createShape() {
		return null;
	}

	public final int getX() {
		// The low 16 bits hold x, unsigned.
		return this.position & '\uffff';
	}

	public void onTouch(GameObject other) {
	}

	public void draw() {
	}

	public final void setPosition(int x, int y) {
		// x must fit in 0..65535, because a negative x sets every high bit and overwrites y. For
		// example, (3, 2) packs to 0x00020003.
		this.position = x | y << 16;
	}

	public void onActivate() {
	}

	public void update() {
	}

	public final void computeBounds(Animator anim) {
		// Reads the shared boundsA, so it must follow drawBounds directly.
		anim.drawBounds();
		this.left = (short) ((int) AnimatedMesh.boundsA.left);
		this.top = (short) ((int) AnimatedMesh.boundsA.top);
		this.right = (short) ((int) AnimatedMesh.boundsA.right);
		this.bottom = (short) ((int) AnimatedMesh.boundsA.bottom);
	}

	public void refreshBounds() {
	}

	public void stop() {
	}
}
