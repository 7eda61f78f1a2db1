/*
 * Holds duration, power, scale and offset for an effect. mode is fixed at construction and selects
 * which of two stream layouts readDatum decodes. Mode 1 starts with duration -1, and other modes
 * start with 0.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

public final class Modifier extends Datum {
    public int duration;
    public int power;
    public int scale;
    public int offset;
    public final int mode;

    public Modifier(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1 -> duration = -1;
            default -> {
            }
        }
    }

    @Override
    public final void readDatum(BitStreamReader reader) {
        switch (mode) {
            case 0 -> {
                // In the mode 0 layout, duration is a short and power an int, and scale and offset
                // each sit behind a presence bit.
                this.duration = reader.readShort();
                this.power = reader.readInt();
                if (reader.readBit()) {
                    this.scale = reader.readInt();
                }
                if (reader.readBit()) {
                    this.offset = reader.readInt();
                }
            }
            default -> {
                this.power = reader.readByte();
                // There are four flag bits: bit 1 enables duration, and bits 2, 4 and 8 each set
                // scale to 0, 1 or 2 and read an offset.
                int flags = reader.readBits(4);

                if ((flags & 1) != 0) {
                    // duration is a power of two; a byte of 3 gives 8.
                    this.duration = 1 << reader.readByte();
                }
                if ((flags & 2) != 0) {
                    // When several of bits 2, 4 and 8 are set, each one reads its own offset and
                    // the later one overwrites. Bit 8 therefore wins over 4, and 4 wins over 2.
                    this.scale = 0;
                    this.offset = reader.readInt();
                }
                if ((flags & 4) != 0) {
                    this.scale = 1;
                    this.offset = reader.readInt();
                }
                if ((flags & 8) != 0) {
                    this.scale = 2;
                    this.offset = reader.readInt();
                }
            }
        }
    }
}
