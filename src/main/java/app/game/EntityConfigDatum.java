/*
 * Reads an entity-config record from a bit stream: a kind byte, then a 5-bit presence mask whose
 * set bits each pull one int into the matching extra field.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

/** A per-type entity-config payload. */
public final class EntityConfigDatum extends Datum {
	public int kind;
	public int extraA;
	public int extraB;
	public int extraC;
	public int extraD;
	public int extraE;

	@Override
	public final void readDatum(BitStreamReader reader) {
		kind = reader.readByte();
		// Bits are tested lowest first, so the stream order is A to E; fields whose bit is clear
		// keep their previous value.
		int bitmask = reader.readBits(5);
		if ((bitmask & 1) != 0) extraA = reader.readInt();
		if ((bitmask & 2) != 0) extraB = reader.readInt();
		if ((bitmask & 4) != 0) extraC = reader.readInt();
		if ((bitmask & 8) != 0) extraD = reader.readInt();
		if ((bitmask & 16) != 0) extraE = reader.readInt();
	}
}
