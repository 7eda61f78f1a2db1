package androidx.fragment.app;

/**
 * Stand-in for a helper that the app's build merged into this package (not rebuilt here): joins
 * three strings.
 */
public final class LooperHandler {
   public static String concat(String first, String second, String third) {
      return first + second + third;
   }
}
