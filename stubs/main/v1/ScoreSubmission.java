package v1;

/**
 * Stand-in for Play Games' submit-score call (not rebuilt here).
 */
public final class ScoreSubmission {
   public final String key;
   public final long value;

   public ScoreSubmission(String key, long value) {
      this.key = key;
      this.value = value;
   }
}
