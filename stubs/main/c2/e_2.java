package c2;

import tasks.ReviewTaskSource;

/**
 * Stand-in for Play Core's review request callback (not rebuilt here): completes the request's
 * task with the review the store answers.
 */
public final class e_2 {
   public final g_2 manager;
   public final ReviewTaskSource source;

   public e_2(g_2 manager, ReviewTaskSource source, ReviewTaskSource resultSource) {
      this.manager = manager;
      this.source = source;
   }

   public final void a(Object review) {
      this.source.a.setResult(review);
   }
}
