package app.util.pair;

/**
 * Stand-in for the Kotlin runtime's "not initialised yet" marker (not rebuilt here), which
 * SynchronizedLazy compares by identity.
 */
public final class UninitializedValue {
   public static final UninitializedValue INSTANCE = new UninitializedValue();
}
