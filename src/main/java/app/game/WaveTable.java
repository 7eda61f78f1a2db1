package app.game;

import mojo.BitStreamReader;
import mojo.Datum;

/**
 * Weighted loot spawns of a material (type 51): waves[i] is picked with weight counts[i] out of
 * total. No reader shows its layout, so it is a short count, then per entry a short weight and
 * the SpawnRecord read inline (SpawnRecord has no type id of its own).
 */
public final class WaveTable extends Datum {
    public int[] counts;
    public int total;
    public SpawnRecord[] waves;

    @Override
    public final void readDatum(BitStreamReader in) {
        int count = in.readShort();
        counts = new int[count];
        waves = new SpawnRecord[count];
        total = 0;
        for (int i = 0; i < count; i++) {
            total += counts[i] = in.readShort();
            SpawnRecord wave = new SpawnRecord();
            wave.readDatum(in);
            waves[i] = wave;
        }
    }
}
