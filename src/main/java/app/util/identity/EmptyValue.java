/*
 * Marker value: every EmptyValue instance equals every other one and hashes to zero, consistent
 * with that equality.
 */
package app.util.identity;

public final class EmptyValue {

    public static final EmptyValue INSTANCE = new EmptyValue();

    @Override
    public final boolean equals(Object other) {
        return this == other || (other != null && EmptyValue.class == other.getClass());
    }

    @Override
    public final int hashCode() {
        return 0;
    }
}
