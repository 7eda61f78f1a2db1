/*
 * Reads a slot record from the stream: an entity reference, then one byte for the slot number, in
 * that order.
 */
package app.game;

import mojo.BitStreamReader;

public final class SlotDatum extends BaseRecord {

    public short slot;
    public EntityDef item;

    @Override
    public final void readDatum(BitStreamReader in) {
        item = (EntityDef) in.readDatumRef();
        slot = (short) in.readByte();
    }
}
