package q0;

/**
 * Stand-in for Play services' call result (not rebuilt here): only a type that AppUtil's unused
 * awaitResult names.
 */
public interface j_2 {
}
