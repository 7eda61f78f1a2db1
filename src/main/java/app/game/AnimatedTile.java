/*
 * Sprite that draws one entry of a TileMap palette with its own transform. readDatum picks the
 * palette from TileMap.layerCache and optionally an index, assign copies another tile's palette,
 * and onUpdate pushes the animation frame, blend mode and index into the palette before drawing
 * it.
 */
package app.game;

import app.mesh.TileMap;
import mojo.BitStreamReader;
import mojo.Drawable;
import mojo.Datum;

//##################################################################
//# ANIMATED TILE CLASS                                   (APP GAME)
//##################################################################
public final class AnimatedTile extends TransformSprite
{
	// ==============================================================
	static {
		new AnimatedTile();
	}

	// ==============================================================
	public TileMap palette;
	public int paletteIndex;

	// ==============================================================
	@Override
	public final void assign(Datum datum) {
		AnimatedTile tile = (AnimatedTile) datum;
		palette = tile.palette;
		// The index is reset rather than copied, so a copy draws entry 0 until its own readDatum
		// supplies an override.
		paletteIndex = 0;
		copyFrom(tile);
	}

	// ==============================================================
	@Override
	public final Datum newInstance() {
		return new AnimatedTile();
	}

	// ==============================================================
	@Override
	public final void onUpdate() {

		// Draw the sprite
		TileMap prog = palette;
		// Several tiles can hold the same layerCache entry, so zOrder and cursor are rewritten on
		// every update right before draw.
		prog.zOrder = Drawable.packColor(animFrame, blendMode);
		prog.cursor = paletteIndex;
		prog.draw(transform);
	}

	// ==============================================================
	@Override
	public final void readDatum(BitStreamReader r) {
		super.readDatum(r);

		// Look up the palette
		int refId = r.readShort();
		palette = TileMap.layerCache[refId];

		// Read the optional palette index
		boolean hasOverride = r.readBit();
		// Without the flag, paletteIndex keeps its current value, 0 after assign.
		if (hasOverride) {
			paletteIndex = r.readShort();
		}
	}
}

//##################################################################
//# END CLASS
//##################################################################
