package v1;

/**
 * Stand-in for Play Games' calls without a key (not rebuilt here): given the call and its argument
 * (the view for popups), which the local client does not need: it answers by the request's
 * method key. c shows the leaderboards, d the achievements.
 */
public final class b_2 {
   public static final b_2 c = new b_2(0);
   public static final b_2 d = new b_2(1);

   public b_2(int a) {
   }

   public b_2(int a, Object b) {
   }
}
