package q0;

/**
 * Stand-in for Play services' connection callbacks (not rebuilt here): only a type that
 * AppUtil's unused client-builder methods name.
 */
public interface f_2 {
}
