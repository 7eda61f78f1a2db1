package app.util2;

/**
 * Version read at loading stage 7 (GameApp) into a local that is not used; nothing sets it.
 */
public final class Settings {
  public static int version;
}
