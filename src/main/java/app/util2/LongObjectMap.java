/*
 * Maps long keys to objects by open addressing, where a zero key marks an empty slot. The key's
 * high half is folded into its low half to pick a start slot, and collisions step by probeStep.
 * put grows the table first, then finds or claims a slot through findSlot.
 */
package app.util2;

public final class LongObjectMap extends AbstractHashTable {

    public long[] keys;
    public Object[] values;

    public LongObjectMap(int initialCapacity) {
        super(initialCapacity, 70);
        int slotCount = this.slotCount;
        this.keys = new long[slotCount];
        this.values = new Object[slotCount];
    }

    @Override
    public final void rehash(int oldSlotCount, int newSlotCount) {
        long[] oldKeys = this.keys;
        Object[] oldValues = this.values;
        this.keys = new long[newSlotCount];
        this.values = new Object[newSlotCount];
        for (int i = 0; i < oldSlotCount; i++) {
            long key = oldKeys[i];
            if (key != 0) {
                Object value = oldValues[i];
                long hash = (key >> 32) ^ key;
                // Uses this.slotCount, which is already the new count when ensureCapacity calls
                // rehash; the old keys are distinct, so no equality test is needed.
                int slot = (((int) hash) & 0x7fffffff) % this.slotCount;
                while (this.keys[slot] != 0) {
                    slot = (slot + this.probeStep) % this.slotCount;
                }

                this.keys[slot] = key;
                this.values[slot] = value;
            }
        }
    }

    // Returns the slot holding the key, or -(free slot) - 1 when absent.
    public final int findSlot(long key) {
        long hash = (key >> 32) ^ key;
        int slot = (((int) hash) & 0x7fffffff) % this.slotCount;
        while (true) {
            long current = this.keys[slot];
            if (current == 0) {
                // Encoding a free slot as -slot - 1 keeps slot 0 apart from a hit: an empty slot 0
                // returns -1.
                return (-slot) - 1;
            }
            if (current == key) {
                return slot;
            }
            slot = (slot + this.probeStep) % this.slotCount;
        }
    }

    public final void put(long key, Object value) {
        // Growing before findSlot matters because rehash moves keys; it also keeps size at most
        // capacity, below slotCount, so probing always meets an empty slot.
        ensureCapacity(this.size + 1);
        int slot = findSlot(key);
        if (slot >= 0) {
            Object[] arr = this.values;
            Object previous = arr[slot];
            arr[slot] = value;
        } else {
            this.size++;
            int free = -slot;

            this.keys[free - 1] = key;
            this.values[free - 1] = value;
        }
    }
}
