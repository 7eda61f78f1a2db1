/*
 * Record that reads its parent's fields and then an optional one-byte count from the bit stream.
 */
package app.game;

import mojo.BitStreamReader;

//##################################################################
//# BSR CLASS                                             (APP GAME)
//##################################################################
public final class CountRecord extends ChildHolder
{
	// ==============================================================
	public int count;

	// ==============================================================
	@Override
	public final void readDatum(BitStreamReader r) {
		super.readDatum(r);

		// Read the optional count (defaults to 1)
		count = 1;
		boolean hasOverride = r.readBit();
		if (hasOverride) {
			count = r.readByte();
		}
	}
}

//##################################################################
//# END CLASS
//##################################################################
