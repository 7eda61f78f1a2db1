/*
 * Reads a sprite record: a byte width and timeout, coordinate and index arrays, an optional layer
 * and a sheet reference.
 */
package app.game;

import mojo.BitStreamReader;

public final class SpriteData extends EntityRecord {
  public short[] coords;

  @Override
  public final void readDatum(BitStreamReader in) {
    width = (short) in.readByte();
    timeout = (short) in.readByte();
    coords = in.readShortArray();
    indices = in.readShortArray();
    if (in.readBit())
      layer = (short) in.readUnsignedByte();
    sheet = (Board) in.readDatumRef();
    // Coordinates are stored at 32 times their read value, e.g. 3 becomes 96.
    for (int i = 0; i < coords.length; i++)
      coords[i] *= 0x20;
  }
}
