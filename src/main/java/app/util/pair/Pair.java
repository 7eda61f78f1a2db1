/*
 * Two final references, either of which may be null, with equality on both parts, a hash combining
 * both and a parenthesised string form.
 */
package app.util.pair;

import java.io.Serializable;
import java.util.Objects;

/**
 * A container for storing two objects.
 */
public final class Pair implements Serializable {

    public final Object first;

    public final Object second;

    public Pair(Object a, Object b) {
        this.first = a;
        this.second = b;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }

        Pair that = (Pair) other;

        return Objects.equals(this.first, that.first) && Objects.equals(this.second, that.second);
    }

    @Override
    public final int hashCode() {
        Object aVal = this.first;
        // Null parts hash as 0, and the first hash is scaled by 31 before the second is added, so
        // hashes 2 and 5 give 2*31+5 = 67 while the swapped pair gives 5*31+2 = 157.
        int aHash = (aVal == null ? 0 : aVal.hashCode()) * 31;
        Object bVal = this.second;
        return aHash + (bVal != null ? bVal.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Null parts print as null, e.g. (1, null).
        return "(" + this.first + ", " + this.second + ")";
    }
}
