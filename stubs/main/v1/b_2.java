package v1;

/**
 * Stand-in for Play Games' calls without a key (not rebuilt here): a is the call, b its argument
 * (the view for popups). c shows the leaderboards, d the achievements.
 */
public final class b_2 {
   public static final b_2 c = new b_2(0);
   public static final b_2 d = new b_2(1);
   public final int a;
   public final Object b;

   public b_2(int a) {
      this(a, null);
   }

   public b_2(int a, Object b) {
      this.a = a;
      this.b = b;
   }
}
