package s2;

/**
 * Stand-in for Kotlin's parameter checks (not rebuilt here).
 */
public final class c_2 {
    /**
     * Throws when value is null, naming the parameter.
     */
    public static void d(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
