package b2;

/**
 * Stand-in for Play services' task executors (not rebuilt here): a runs on the main thread.
 */
public final class f_2 {
   public static final l_2 a = new l_2();
}
