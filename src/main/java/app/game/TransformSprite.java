/*
 * Holds a sprite's fixed-point transform fields and keeps the ColorState transform in step with
 * them. Every setter, readDatum and copyFrom rewrite the translation or rebuild the matrix from
 * sine, cosine and both scales. Scales default to 65536, which is 1.0 in 16.16. Subclasses supply
 * their per-frame behaviour in onUpdate.
 */
package app.game;

import app.util.AppUtil;
import game.render.ColorState;
import mojo.BitStreamReader;
import mojo.Datum;

/** A sprite with a position, rotation, scale, frame and blend mode. */
public abstract class TransformSprite extends Datum {

	public final ColorState transform = new ColorState();
	public int scaleX = 65536;
	public int scaleY = 65536;
	public int sinAngle = 1 << 16;
	public int cosAngle = 0;
	public int posX;
	public int posY;
	public int animFrame = -1;
	public byte alpha;
	public byte blendMode;
	public boolean visible = true;
	public TransformSprite parent;

	// === transform ===

	public final void setPosition(int x_, int y_) {
		// setPosition changes only the translation. setScale and setRotation each rebuild the
		// matrix from the other's stored values.
		posX = x_;
		posY = y_;
		transform.translateX = posX;
		transform.translateY = posY;
	}

	public final void setScale(int scx_, int scy_) {
		scaleX = scx_;
		scaleY = scy_;
		transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
	}

	public final void setRotation(int angle) {
		sinAngle = AppUtil.fixedSin(angle);
		cosAngle = AppUtil.fixedCosine(angle);
		transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
	}

	// === per-frame ===

	public abstract void onUpdate();

	// === binary ===

	@Override
	public void readDatum(BitStreamReader reader) {
		int mask = reader.readBits(5);
		if ((mask & 1) != 0) scaleX = reader.readInt();
		if ((mask & 2) != 0) scaleY = reader.readInt();
		if ((mask & 4) != 0) {
			// Degrees to fixed-point radians.
			int deg = (int)((long)reader.readInt() * 205888 / 180 >> 16);
			sinAngle = AppUtil.fixedSin(deg);
			cosAngle = AppUtil.fixedCosine(deg);
		}
		// Position is always present in the stream. Masked bits 1, 2 and 4 come before it, and
		// bits 8 and 16 after it.
		posX = reader.readInt();
		posY = reader.readInt();
		if ((mask & 8) != 0) animFrame = reader.readInt();
		if ((mask & 16) != 0) blendMode = (byte)reader.readByte();
		transform.translateX = posX;
		transform.translateY = posY;
		// Fields whose bit is clear keep their current values, and the matrix is rebuilt from
		// them.
		transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
	}

	/**
	 * parent and the transform object itself are not replaced; the transform is rebuilt from the
	 * copied values.
	 */
	public final void copyFrom(TransformSprite source) {
		scaleX = source.scaleX;
		scaleY = source.scaleY;
		sinAngle = source.sinAngle;
		cosAngle = source.cosAngle;
		posX = source.posX;
		posY = source.posY;
		animFrame = source.animFrame;
		alpha = source.alpha;
		blendMode = source.blendMode;
		visible = source.visible;
		transform.translateX = posX;
		transform.translateY = posY;
		transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
	}
}
