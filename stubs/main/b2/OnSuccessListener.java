package b2;

/**
 * Stand-in for Play services' OnSuccessListener (not rebuilt here).
 */
public interface OnSuccessListener {
   void onSuccess(Object result);
}
