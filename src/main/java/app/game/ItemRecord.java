/*
 * Datum record decoded from a bit stream: cost, duration and rarity from one byte each, then a
 * WaveTable datum reference.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

public final class ItemRecord extends Datum {
    public int cost;
    public int duration;
    public int rarity;
    public WaveTable effect;

    @Override
    public final void readDatum(BitStreamReader reader) {
        cost = reader.readByte();
        duration = reader.readByte();
        rarity = reader.readByte();
        effect = (WaveTable)reader.readDatumRef();
    }
}
