/*
 * Record made of two optional references, each preceded by a presence bit in the stream.
 */
package app.game;

import mojo.BitStreamReader;

//##################################################################
//# BSR CLASS                                             (APP GAME)
//##################################################################
public final class PairRecord extends BaseRecord
{
	// ==============================================================
	public UnitMover first;
	public GroupDatum second;

	// ==============================================================
	@Override
	public final void readDatum(BitStreamReader r) {

		// Read the optional first reference
		if (r.readBit()) {
			// When a presence bit is 0 no reference is read, so the next bit follows at once and
			// the field keeps its previous value, null on a new instance.
			first = (UnitMover) r.readDatumRef();
		}

		// Read the optional second reference
		if (r.readBit()) {
			second = (GroupDatum) r.readDatumRef();
		}
	}
}

//##################################################################
//# END CLASS
//##################################################################
