/*
 * Reads the ChildHolder fields first, then an int cost and two bytes widened into tier and rank.
 */
package app.game;

import mojo.BitStreamReader;

public final class StatsRecord extends ChildHolder {
    public int cost;
    public short tier;
    public short rank;

    @Override
    public final void readDatum(BitStreamReader reader) {
        super.readDatum(reader);
        cost = reader.readInt();
        tier = (short) reader.readByte();
        rank = (short) reader.readByte();
    }
}
