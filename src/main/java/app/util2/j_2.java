package app.util2;

/**
 * Lower-case hexadecimal digits, indexed by nibble.
 */
public final class j_2 {
  public static final char[] a = DigitTables.DIGITS;
}
