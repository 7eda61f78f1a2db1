package app.util2;

public final class StringUtil {
  /**
   * True for null and for text of spaces and control characters only.
   */
  public static boolean isBlank(String text) {
    return text == null || text.trim().isEmpty();
  }
}
