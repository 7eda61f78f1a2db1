/*
 * Datum for a sound with weighted sample variants. readDatum appends each variant's sample id and
 * running weight total into static arrays, starting at loadedCount. It packs the variant count
 * into the top byte of packedRange and the start index into the low 16 bits, and links the record
 * onto head. playRandomVariant picks a variant by weight and plays it through players, unless the
 * last play was within priority scaledHeight units.
 */
package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.Sound;

public final class SoundEffect extends Datum {
    public static final short[] sampleIds;
    public static int loadedCount;
    public static SoundEffect head;
    public static final Sound[] players;
    public static final short[] sampleStarts;
    public static final Sound[] pool;
    public short count;
    public byte priority;
    public boolean looping;
    public int packedRange;
    public int lastPlayTime;
    public SoundEffect next;

    static {
        sampleIds = new short[234];
        players = new Sound[234];
        sampleStarts = new short[234];
        pool = new Sound[213];
    }

    public static void playRandomVariant(int index) {
        SoundEffect rec = (SoundEffect)Datum.table[index];
        int packed = rec.packedRange;
        // packedRange is 0 only for a record with no variants, so such a record plays nothing.
        if (packed == 0) {
            return;
        }
		int start = packed & 0xFFFF;
        short[] starts = sampleStarts;
        int count = packed >> 24;
        // Example: weights 3 and 1 store totals 3 and 4. r 2 picks variant 0, and any r of 3 or
        // more falls through to the last variant.
        int r = AppUtil.randomUpTo(rec.count - 1);
        int sampleIndex = 0;
        for (; sampleIndex < count - 1; sampleIndex++) {
            if (r < starts[start + sampleIndex]) {
                break;
            }
        }
        int now = GameHelpers.scaledHeight();
        int diff = Math.abs(now - rec.lastPlayTime);
        // priority acts here as the minimum gap between plays. A skipped play does not update
        // lastPlayTime.
        if (diff >= rec.priority) {
            rec.lastPlayTime = now;
            packed = rec.packedRange;
            int base = packed & 0xFFFF;
            packed = base + sampleIndex;
            players[packed].play();
        }
    }

    @Override
    public final void readDatum(BitStreamReader reader) {
        if (reader.readBit()) {
            looping = reader.readBoolean();
        }
        if (reader.readBit()) {
            int prio = reader.readByte();
            priority = (byte)prio;
        }
        int count = reader.readShort();
        // With no variants the base is 0, giving packedRange 0, and loadedCount stays as it was.
        int base = count > 0 ? loadedCount : 0;
        packedRange = count << 24 | base;
        short[] ids = sampleIds;
        short[] starts = sampleStarts;
        int accum = 0;
        for (int i = 0; i < count; i++) {
            int value = reader.readShort();
            short saveId = (short)value;
            int weight = 1;
            boolean flag = reader.readBit();
			if (flag) {
                // The weight is read as unsigned (0..255) and defaults to 1.
                int w = reader.readByte() & 255;
                weight = w;
            }
            ids[base] = saveId;
            accum += weight;
            starts[base] = (short)accum;
            base++;
        }
        this.count = (short)accum;
        loadedCount = base;
        this.next = head;
        head = this;
    }
}
