package app.util2;

/**
 * Token read by AppUtil.verifyInstallation; nothing else sets it.
 */
public final class h_2 {
  public static int a;
}
