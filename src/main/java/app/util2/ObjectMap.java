/*
 * Open-addressed object map on the base hash table. Null keys mark empty slots, and a key's start
 * slot is its hashCode with the sign bit masked off, modulo slotCount; collisions step by
 * probeStep.
 */
package app.util2;

import mojo.Platform;

import net.hexage.reaper.MainActivity;

public final class ObjectMap extends AbstractHashTable {

    public Object[] keys;
    public Object[] values;

    public ObjectMap(int initialCapacity, int maxLoadPercent) {
        super(initialCapacity, maxLoadPercent);
    }

    @Override
    public final void rehash(int oldSlotCount, int newSlotCount) {
        Object[] oldKeys = this.keys;
        Object[] oldValues = this.values;
        this.keys = new Object[newSlotCount];
        this.values = new Object[newSlotCount];
        for (int i = 0; i < oldSlotCount; i++) {
            Object key = oldKeys[i];
            if (key != null) {
                Object value = oldValues[i];
                MainActivity z = Platform.activity;
                int hashCode = key.hashCode();
                // Reinsertion only looks for the first null slot, since keys taken from the old
                // table are already distinct from each other.
                int slot = (hashCode & 0x7fffffff) % this.slotCount;
                while (this.keys[slot] != null) {
                    slot = (slot + this.probeStep) % this.slotCount;
                }

                this.keys[slot] = key;
                this.values[slot] = value;
            }
        }
    }
}
