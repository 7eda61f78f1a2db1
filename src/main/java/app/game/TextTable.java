/*
 * Each entry brings its own index byte, so entries may arrive in any order. Slots never written
 * stay null or 0. An index of n or more throws ArrayIndexOutOfBoundsException. altValues stays 0
 * unless its flag bit is set.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Base;
import mojo.Datum;

/** Datum: table of localized names with values and optional alternate values. */
public final class TextTable extends Datum {
    public short[] values;
    public short[] altValues;
    public String[] names;

    @Override
    public final void readDatum(BitStreamReader reader) {
        int n = reader.readShort();
        values = new short[n];
        altValues = new short[n];
        names = new String[n];

        for (int i = 0; i < n; i++) {
            int idx = reader.readByte();
            values[idx] = (short)reader.readShort();
            if (reader.readBit()) {
                altValues[idx] = (short)reader.readShort();
            }
            names[idx] = Base.NLS(reader.readAscii());
        }
    }
	
	public static final int[] DATA_IDS = {
		0, 596, 598, 599, 600, 595, 601
	};
}
