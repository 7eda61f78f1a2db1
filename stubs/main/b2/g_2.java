package b2;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' failure listener entry (not rebuilt here): runs listener on
 * executor when the task fails.
 */
public final class g_2 implements b_2 {
   public final Executor executor;
   public final OnFailureListener listener;

   public g_2(Executor executor, OnFailureListener listener) {
      this.executor = executor;
      this.listener = listener;
   }

   @Override
   public final void a(ReviewTask task) {
      if (task.exception != null) {
         this.executor.execute(() -> this.listener.onFailure(task.exception));
      }
   }
}
