package api;

import android.os.Looper;

/**
 * Stand-in for Play services' API client settings (not rebuilt here): given the exception mapper
 * and the looper that results are delivered on, which the local client does not need.
 */
public final class ApiSettings {
   public ApiSettings(Object exceptionMapper, Looper looper) {
   }
}
