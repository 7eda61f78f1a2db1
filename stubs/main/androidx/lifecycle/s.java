package androidx.lifecycle;

/**
 * Stand-in for a function type that the app's build merged into this package (not rebuilt here):
 * b() computes a value.
 */
public interface s {
   Object b();
}
