package r0;

/**
 * Stand-in for Play services' internal connection callbacks (not rebuilt here): only a type that
 * AppUtil's unused client-builder methods name.
 */
public interface p_2 {
}
