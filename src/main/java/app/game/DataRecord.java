/*
 * Reads a record made of two short values, a profile looked up by index in TileMap's layer cache,
 * and a byte array prefixed by its length.
 */
package app.game;

import app.mesh.TileMap;
import mojo.BitStreamReader;
import mojo.Datum;

public final class DataRecord extends Datum {

	public int baseValue;
	public int extraValue;
	public byte[] data;

	public TileMap profile;

	@Override
	public final void readDatum(BitStreamReader reader) {

		baseValue = reader.readShort();

		extraValue = reader.readShort();

		int profile = reader.readShort();
		// The stored index must already be valid in layerCache when this record is read.
		this.profile = TileMap.layerCache[profile];

		data = new byte[reader.readShort()];

		int value;

		for (int i = 0; i < data.length; i++) {

			value = reader.readByte();
			data[i] = (byte)value;
		}
	}
}
