/*
 * Decodes the item table when built with kind 0; other kinds read nothing. It reads an item count,
 * then for each item a 3-bit flag mask and its fields, and stores the item by id in a fresh
 * 800-slot array. That array replaces the static ItemTable.table only after every item has been
 * read.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Base;
import mojo.Datum;

public final class ItemTableDatum extends Datum {
	public final int kind;

	public ItemTableDatum(int i_) {
		this.kind = i_;
	}

	@Override
	public void readDatum(BitStreamReader reader) {
		switch (kind) {
		case 0:
			ItemTable[] tables = new ItemTable[800];
			int count = reader.readShort();
			for (int idx = 0; idx < count; idx++) {
				ItemTable table = new ItemTable();
				int flags = reader.readBits(3);
				table.id = (short)reader.readShort();
				if ((flags & 1) != 0) table.hitH = (short)reader.readByte();
				table.hitW = -1;
				// Flag bit 2 gives the width as a power-of-two exponent, so byte 3 yields 8;
				// without that bit the width stays -1.
				if ((flags & 2) != 0) table.hitW = (short)(1 << reader.readByte());
				// Ids start at 100; each hundred is one group.
				table.category = (short)(table.id / 100 - 1);
				table.price = (short)reader.readShort();
				table.dmgB = (short)reader.readShort();
				if ((flags & 4) != 0) {
					table.cost = reader.readShort();
					table.rarity = reader.readInt();
				}
				table.title = Base.NLS(reader.readAscii());
				int lineCount = reader.readShort();
				// Lines are stored as pairs: a localized text, then its raw companion string.
				table.lines = new String[lineCount * 2];
				for (int li = 0; li < lineCount; li++) {
					table.lines[li * 2] = Base.NLS(reader.readAscii());
					table.lines[li * 2 + 1] = reader.readAscii();
				}
				int partCount = reader.readShort();
				table.parts = new Modifier[partCount];
				for (int pi = 0; pi < partCount; pi++) {
					Modifier part = new Modifier(1);
					part.readDatum(reader);
					table.parts[pi] = part;
				}
				// The slot is the id minus 100, so ids 100 to 899 map to slots 0 to 799.
				tables[table.id - 100] = table;
			}
			ItemTable.table = tables;
		}
	}
}
