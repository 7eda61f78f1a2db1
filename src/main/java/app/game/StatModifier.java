/*
 * Holds seven percentage values per stat modifier, read from a bit stream, and scales a value by
 * the product of the percentages that a flag mask selects.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;
import app.util.AppUtil;

public final class StatModifier extends Datum {

    public final int[] values = new int[7];
    public boolean active;
    public boolean flagged;

    public StatModifier() {
        super();
        active = true;
    }

    /**
     * Looks up the modifier by ordinal in Datum.table; the low two flag bits are cleared, so only
     * percents 2 to 6 can apply.
     */
    public static int scaleValue(int ordinal, int value, int flags) {
        int[] percents = ((StatModifier) Datum.table[ordinal]).values;
        flags &= 0xFFFFFFFC;
        // Start at 1.0 in 16.16 fixed point and apply each selected percentage.
        long product = 0x10000;
        for (int i = 0; i < 7; ++i) {
            if ((flags & (1 << i)) != 0) {
                // Each step rounds down: with percents 150 and 50 selected, 65536 becomes 98304
                // and then 49152, a factor of 0.75.
                product = product * percents[i] / 100;
            }
        }
        return AppUtil.fixedMultiply(value, (int) product);
    }

    @Override
    public final void readDatum(BitStreamReader in) {
        // Three header bits: bit 0 marks a byte to skip, and bits 1 and 2 carry the active and
        // flagged booleans.
        int flags = in.readBits(3);
        if ((flags & 1) != 0) {
            in.readByte();
        }
        if ((flags & 2) != 0) {
            active = in.readBoolean();
        }
        if ((flags & 4) != 0) {
            flagged = in.readBoolean();
        }
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            // An index outside 0 to 6 throws ArrayIndexOutOfBoundsException; slots that are never
            // listed keep 0.
            int index = in.readByte();
            int value = in.readShort();
            values[index] = value;
        }
    }
}
