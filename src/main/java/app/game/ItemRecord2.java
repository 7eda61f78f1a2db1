/*
 * Reads an item record in fixed stream order: the ChildHolder fields, then kind2, value, unlocked,
 * an inline Modifier and an optional count.
 */
package app.game;

import mojo.BitStreamReader;

public final class ItemRecord2 extends ChildHolder {
    public Modifier modifier;
    public int count;
    public byte kind2;
    public int value;
    public boolean unlocked;

    @Override
    public final void readDatum(BitStreamReader reader) {
        super.readDatum(reader);

        kind2 = (byte) reader.readByte();
        value = reader.readInt();
        unlocked = reader.readBoolean();

        // This layout has no duration field, and scale and offset each sit behind a presence bit;
        // when a bit is absent, that value stays 0.
        Modifier mod = new Modifier(0);
        mod.power = reader.readInt();
        if (reader.readBit()) {
            mod.scale = reader.readInt();
        }
        if (reader.readBit()) {
            mod.offset = reader.readInt();
        }
        modifier = mod;

        // count is read only when its bit is set; otherwise it keeps its current value.
        if (reader.readBit()) {
            count = reader.readShort();
        }
    }
}
