package app.game;

import mojo.BitStreamReader;

/**
 * Script record 82: activates mover, or the current quest when it is null. No reader shows its
 * layout, so it is PairRecord's: a presence bit, then a datum reference.
 */
public final class BonusDatum extends BaseRecord {
    public UnitMover mover;

    @Override
    public final void readDatum(BitStreamReader in) {
        if (in.readBit()) {
            mover = (UnitMover) in.readDatumRef();
        }
    }
}
