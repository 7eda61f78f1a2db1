package a3;

/**
 * Stand-in for a library constant holder (not rebuilt here): AppUtil.systemPropLong reads a and
 * drops it; a holds the number of processors.
 */
public final class i_2 {
    public static final int a = Runtime.getRuntime().availableProcessors();
}
