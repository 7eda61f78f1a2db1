package app.game;

import mojo.BitStreamReader;

/**
 * Script record 90: hides the map location of target. No reader shows its layout, so it is one
 * datum reference, as in SlotDatum.
 */
public final class SpriteDatum extends BaseRecord {
    public EntityDef target;

    @Override
    public final void readDatum(BitStreamReader in) {
        target = (EntityDef) in.readDatumRef();
    }
}
