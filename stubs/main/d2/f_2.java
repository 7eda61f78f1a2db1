package d2;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play Core's service connection (not rebuilt here): a() is the handler requests are
 * run on.
 */
public final class f_2 {
   private final Handler handler = new Handler(Looper.getMainLooper());

   public final Handler a() {
      return this.handler;
   }
}
