package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

/**
 * A level's placements (type 27). No reader shows its layout, so it is as GroupDatum's children: a
 * short count, then one datum reference per ChildHolder.
 */
public final class ItemList extends Datum {
    public ChildHolder[] items;

    @Override
    public final void readDatum(BitStreamReader in) {
        int count = in.readShort();
        items = new ChildHolder[count];
        for (int i = 0; i < count; i++) {
            items[i] = (ChildHolder) in.readDatumRef();
        }
    }
}
