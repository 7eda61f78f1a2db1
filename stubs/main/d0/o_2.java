package d0;

/**
 * Stand-in for Play services' client settings (not rebuilt here): only a type that AppUtil's
 * unused client-builder methods name.
 */
public interface o_2 {
}
