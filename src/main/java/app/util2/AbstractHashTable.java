/*
 * Base for open-addressed hash tables: it derives an odd slot count from capacity and load
 * percent, and ensureCapacity grows both before handing the new sizes to the subclass rehash.
 */
package app.util2;

public abstract class AbstractHashTable {

    public int size;
    public final int maxLoadPercent;
    public int capacity;
    public int slotCount;
    public int probeStep;

    public AbstractHashTable(int initialCapacity, int maxLoadPercent) {
        this.maxLoadPercent = Math.min(maxLoadPercent, 80);
        int max = Math.max(initialCapacity, 16);
        this.capacity = max;
        // OR with 1 makes the count odd, so probeStep = slotCount/2 shares no factor with it and
        // probing reaches every slot; capacity 16 at 70 percent gives 23 slots and step 11.
        int slotCount = ((max * 100) / this.maxLoadPercent) | 1;
        this.slotCount = slotCount;
        this.probeStep = slotCount / 2;
    }

    public final void ensureCapacity(int required) {
        int capacity = this.capacity;
        if (required > capacity) {
            int max = Math.max(required, capacity * 2);
            int newSlotCount = ((max * 100) / this.maxLoadPercent) | 1;
            int oldSlotCount = this.slotCount;
            // These fields are updated before rehash runs, because rehash reads the new slotCount
            // and probeStep.
            this.capacity = max;
            this.slotCount = newSlotCount;
            this.probeStep = newSlotCount / 2;
            rehash(oldSlotCount, newSlotCount);
        }
    }

    public abstract void rehash(int oldSlotCount, int newSlotCount);
}
