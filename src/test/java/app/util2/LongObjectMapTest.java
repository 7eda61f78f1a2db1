/*
 * Fills a LongObjectMap created with 16 with 100 keys whose high and low 32-bit halves are equal,
 * then replaces one, and checks the size, each lookup through findSlot and a miss.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongObjectMapTest {

    @Test
    public void keepsEveryEntryAcrossGrowth() {
        LongObjectMap map = new LongObjectMap(16);
        for (long key = 1; key <= 100; key++) {
            map.put(key << 32 | key, "v" + key);
        }
        // Putting an existing key replaces its value and leaves the size at 100.
        map.put(5L << 32 | 5L, "again");
        assertEquals(100, map.size);
        for (long key = 1; key <= 100; key++) {
            int slot = map.findSlot(key << 32 | key);
            assertTrue(slot >= 0);
            assertEquals(key == 5 ? "again" : "v" + key, map.values[slot]);
        }
        // A key that was never put gives a negative slot.
        assertTrue(map.findSlot(12345L) < 0);
    }
}
