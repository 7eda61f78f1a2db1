/*
 * Reads a list of language names followed by a count-prefixed run of (code, size) pairs, which are
 * kept as two parallel arrays.
 */
package game.assets;

import mojo.BitStreamReader;
import mojo.Datum;

public final class GlyphTable extends Datum {
  public String[] names;
  public short[] codes;
  public byte[] sizes;

  @Override
  public final void readDatum(BitStreamReader reader) {
    names = reader.readStrings();
    int n = reader.readShort();

    codes = new short[n];
    sizes = new byte[n];

    for (int i = 0; i < n; i++) {
      codes[i] = (short) reader.readShort();
      sizes[i] = (byte) reader.readByte();
    }
  }
}
