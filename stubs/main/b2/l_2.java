package b2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' main-thread executor (not rebuilt here).
 */
public final class l_2 implements Executor {
   private final Handler handler = new Handler(Looper.getMainLooper());

   @Override
   public final void execute(Runnable command) {
      this.handler.post(command);
   }
}
