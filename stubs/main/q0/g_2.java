package q0;

/**
 * Stand-in for Play services' connection-failed listener (not rebuilt here): only a type that
 * AppUtil's unused client-builder methods name.
 */
public interface g_2 {
}
