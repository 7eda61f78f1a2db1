package app.game;

import mojo.BitStreamReader;

//##################################################################
//# BSR CLASS                                             (APP GAME)
//##################################################################
public final class GroupRecord extends BaseRecord
{
	// ==============================================================
	public Trigger[] items;
	public SlotListData primary;
	public SlotListData secondary;

	// ==============================================================
	@Override
	public final void readDatum(BitStreamReader r) {

		// Read the array of triggers
		int count = r.readShort();
		// count may be 0, giving an empty array; each entry is a datum reference cast to Trigger.
		Trigger[] items = new Trigger[count];
		for (int i = 0; i < count; i++) {
			items[i] = (Trigger) r.readDatumRef();
		}
		this.items = items;

		// Read the primary slot list
		primary = (SlotListData) r.readDatumRef();

		// Read the optional secondary slot list
		if (r.readBit()) {
			// The primary list is always read; without the bit, secondary keeps its previous
			// value.
			secondary = (SlotListData) r.readDatumRef();
		}
	}
}

//##################################################################
//# END CLASS
//##################################################################
