/*
 * Reads a short array from the stream and keeps it in values.
 */
package app.game;

import mojo.BitStreamReader;

public final class ShortArrayDatum extends BaseRecord {
    public short[] values;

    @Override
    public final void readDatum(BitStreamReader reader) {
        short[] arr = reader.readShortArray();
        this.values = arr;
    }
}
