package b2;

/**
 * Stand-in for Play services' OnFailureListener (not rebuilt here).
 */
public interface OnFailureListener {
   void onFailure(Exception e);
}
