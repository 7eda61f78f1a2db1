/*
 * Record that reads its parent's fields, then an int value and a boolean flag, both always present
 * in the stream.
 */
package app.game;

import mojo.BitStreamReader;

//##################################################################
//# BSR CLASS                                             (APP GAME)
//##################################################################
public final class RecordWithFlag extends ChildHolder
{
	// ==============================================================
	public int value;
	public boolean enabled;

	// ==============================================================
	@Override
	public final void readDatum(BitStreamReader r) {
		// The parent is read first, so the stream must hold its fields before the value and the
		// flag, in that order.
		super.readDatum(r);

		// Read the value and the flag
		value = r.readInt();
		enabled = r.readBoolean();
	}
}

//##################################################################
//# END CLASS
//##################################################################
