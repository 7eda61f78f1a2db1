package app.game;

import mojo.BitStreamReader;

/**
 * Script record 92: opens the screen at Datum.table[screenId]. No reader shows its layout, so it
 * is one short.
 */
public final class IntDatum extends BaseRecord {
    public int screenId;

    @Override
    public final void readDatum(BitStreamReader in) {
        screenId = in.readShort();
    }
}
