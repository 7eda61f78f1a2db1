/*
 * Holds one EntityDef that is read from the stream as a reference to another datum.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

public final class EntryRecord extends Datum {
	public EntityDef entry;

	@Override
	public final void readDatum(BitStreamReader in) {
		this.entry = (EntityDef) in.readDatumRef();
	}
}
