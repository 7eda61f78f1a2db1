package api;

import android.os.Looper;

/**
 * Stand-in for Play services' API client settings (not rebuilt here): the exception mapper and
 * the looper that results are delivered on.
 */
public final class ApiSettings {
   public final Object exceptionMapper;
   public final Looper looper;

   public ApiSettings(Object exceptionMapper, Looper looper) {
      this.exceptionMapper = exceptionMapper;
      this.looper = looper;
   }
}
