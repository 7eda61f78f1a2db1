/*
 * Decodes one chapter record from a bit stream. It reads two byte fields, a short, a localized
 * title, localized labels and unlocalized hints, then a short count followed by that many Modifier
 * entries.
 */
package app.game;

import mojo.Base;
import mojo.BitStreamReader;
import mojo.Datum;

public final class ChapterData extends Datum {
	public int index;
	public int unlockCost;
	public int rowCount;
	public String title;
	public String[] labels;
	public String[] hints;
	public Modifier[] entries;

	@Override
	public final void readDatum(BitStreamReader in) {
		this.index = in.readByte();
		this.unlockCost = in.readByte();
		this.rowCount = in.readShort();
		this.title = Base.NLS(in.readAscii());
		this.labels = Base.NLS(in.readStrings());
		this.hints = in.readStrings();
		int count = in.readShort();
		this.entries = new Modifier[count];

		for (int i = 0; i < count; ++i) {
			// Each entry is built with argument 1 and reads from the same stream, so entries come
			// after the hints.
			Modifier entry = new Modifier(1);
			entry.readDatum(in);
			this.entries[i] = entry;
		}

	}
}
