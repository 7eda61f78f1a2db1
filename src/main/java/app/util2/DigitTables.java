package app.util2;

/**
 * Digit characters and the powers of ten up to 10^9, for writing numbers.
 */
public final class DigitTables {
    public static final char[] DIGITS = "0123456789abcdef".toCharArray();
    public static final int[] POWERS = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
}
