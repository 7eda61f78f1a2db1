package b;

/**
 * Stand-in for AndroidX's synchronous activity result (not rebuilt here): only a type that
 * AppUtil's unused immediateResult names.
 */
public interface a_2 {
}
