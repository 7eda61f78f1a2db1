package q0;

/**
 * Stand-in for Play services' API client (not rebuilt here): only a type that AppUtil's unused
 * client-builder methods name.
 */
public interface b_2 {
}
