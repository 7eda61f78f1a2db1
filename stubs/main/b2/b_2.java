package b2;

/**
 * Stand-in for Play services' OnCompleteListener (not rebuilt here).
 */
public interface b_2 {
   void a(ReviewTask task);
}
