package b2;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' completion listener entry (not rebuilt here): runs listener on
 * executor when the task completes.
 */
public final class i_2 implements b_2 {
   public final Executor executor;
   public final b_2 listener;

   public i_2(Executor executor, b_2 listener) {
      this.executor = executor;
      this.listener = listener;
   }

   @Override
   public final void a(ReviewTask task) {
      this.executor.execute(() -> this.listener.a(task));
   }
}
