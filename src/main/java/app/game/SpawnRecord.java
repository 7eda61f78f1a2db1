/*
 * Datum for a spawn point: kind, x, y, a radius read only when a flag bit is set, and a Vehicle
 * reference.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

public final class SpawnRecord extends Datum {
    public int kind;
    public int x;
    public int y;
    public int radius;
    public Vehicle body;

    @Override
    public final void readDatum(BitStreamReader reader) {
        kind = reader.readInt();
        x = reader.readShort();
        y = reader.readShort();
        if (reader.readBit()) {
            radius = reader.readShort();
        }
        body = (Vehicle)reader.readDatumRef();
    }
}
