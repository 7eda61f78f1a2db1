/*
 * Growable array stack of objects. push, pushAll and pop work at the top, while contains, remove
 * and removeUnordered search by identity from the top down. Popped and removed slots are set to
 * null so the array keeps no stale references.
 */
package app.util2;

import mojo.Datum;
import mojo.Platform;

import net.hexage.reaper.MainActivity;

public final class ObjectStack {

    public int size;
    public Object[] elements;

    public ObjectStack() {
        this(16);
    }

    public ObjectStack(int initialCapacity) {
        this.elements = new Object[initialCapacity];
    }

    public final void push(Object element) {
        ensureCapacity(this.size + 1);
        Object[] elements = this.elements;
        int size = this.size;
        this.size = size + 1;
        elements[size] = element;
    }

    // Appends the first count entries of source in reverse order.
    public final void pushAll(int count, Object[] source) {
        ensureCapacity(this.size + count);
        int target = this.size;
        // Example: size 2, count 3 and source [a, b, c] append c, b, a at indices 2, 3 and 4.
        for (int i = count - 1; i >= 0; i--) {
            this.elements[target] = source[i];
            target++;
        }
        this.size += count;
    }

    public final void ensureCapacity(int required) {
        // Grows when required reaches the length, not only when it passes it, so one slot stays
        // spare; length 16 and size 15 with required 16 grow to max(16, 34) = 34.
        if (required >= this.elements.length) {
            Object[] grown = new Object[Math.max(required, (this.size * 2) + 4)];
            Object[] elements = this.elements;
            int size = this.size;
            MainActivity z = Platform.activity;
            System.arraycopy(elements, 0, grown, 0, size);
            this.elements = grown;
        }
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.elements[i] = null;
        }
        this.size = 0;
    }

    public final boolean contains(Object element) {
        for (int i = 0; i < this.size; i++) {
            if (this.elements[i] == element) {
                return true;
            }
        }
        return false;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final Object pop() {
        int size = this.size;
        // An empty stack returns null instead of throwing, so a stored null cannot be told apart
        // from empty.
        if (size == 0) {
            return null;
        }
        int last = size - 1;
        this.size = last;
        Object[] elements = this.elements;
        Object element = elements[last];
        elements[last] = null;
        return element;
    }

    public final void remove(Object element) {
        // Scans from the top, so only the most recent matching reference is removed, and shifting
        // the tail left keeps the order of the others.
        for (int i = this.size - 1; i >= 0; i--) {
            Object[] elements = this.elements;
            if (element == elements[i]) {
                int last = this.size - 1;
                this.size = last;
                if (i != this.size) {
                    MainActivity z = Platform.activity;
                    System.arraycopy(elements, i + 1, elements, i, last - i);
                }
                this.elements[this.size] = null;
                return;
            }
        }
    }

    // Removes the element by moving the last one into its place.
    public final void removeUnordered(Datum datum) {
        for (int i = this.size - 1; i >= 0; i--) {
            Object[] elements = this.elements;
            if (datum == elements[i]) {
                int last = this.size - 1;
                // Constant-time removal that changes order; when i is already the last index,
                // copying the slot onto itself does no harm before it is set to null.
                elements[i] = elements[last];
                elements[last] = null;
                this.size = last;
                return;
            }
        }
    }
}
