/*
 * Reads a short count, then that many datum references cast to BaseRecord. The array is published
 * only after every reference has been read.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

public final class SlotListData extends Datum {
	public BaseRecord[] items;

	@Override
	public final void readDatum(BitStreamReader in) {
		int count = in.readShort();
		BaseRecord[] records = new BaseRecord[count];

		for (int i = 0; i < count; ++i) {
			records[i] = (BaseRecord) in.readDatumRef();
		}

		this.items = records;
	}
}
