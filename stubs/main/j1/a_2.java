package j1;

/**
 * Stand-in for Play Games' Achievement (not rebuilt here): h() is the type, 1 for incremental (in
 * totalSteps steps), 0 for unlocked at once.
 */
public final class a_2 {
   public final String key;
   public final int type;
   public final int totalSteps;
   public int steps;
   public boolean unlocked;

   public a_2(String key, int type, int totalSteps) {
      this.key = key;
      this.type = type;
      this.totalSteps = totalSteps;
   }

   public final int h() {
      return this.type;
   }
}
