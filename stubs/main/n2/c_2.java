package n2;

/**
 * Stand-in for Kotlin's platform implementations (not rebuilt here): a adds a suppressed
 * exception through the JDK.
 */
public class c_2 {
    public static final c_2 a = new c_2();

    public void a(Throwable throwable, Throwable exception) {
        throwable.addSuppressed(exception);
    }
}
