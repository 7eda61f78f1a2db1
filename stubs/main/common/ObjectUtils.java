/*
 * Null checks that return their argument, plus null-safe equality.
 */
package common;

/**
 * Stand-in for Play services' argument checks (not rebuilt here).
 */
public final class ObjectUtils {
   public static Object checkNotNull(Object value) {
      if (value == null) {
         throw new NullPointerException("null reference");
      } else {
         return value;
      }
   }

   public static Object checkNotNull(Object value, String message) {
      if (value == null) {
         throw new NullPointerException(message);
      } else {
         return value;
      }
   }

   public static boolean equal(Object a, Object b) {
      return a == b || a != null && a.equals(b);
   }
}
