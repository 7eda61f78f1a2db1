package a3;

import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for a class of Play services and Play Core merged under this name by the build (not
 * rebuilt here): a logger whose messages start with its tag c, and the call that names one
 * achievement or leaderboard by its key c (kind 7 unlock, kind 6 show leaderboard).
 */
public final class PlayLogger {
   public final String c;

   public PlayLogger(int kind, String c) {
      this.c = c;
   }

   public final void log(String format, Object... args) {
      if (Log.isLoggable("PlayCore", 4)) {
         Log.i("PlayCore", c(this.c, format, args));
      }
   }

   public static String c(String tag, String format, Object[] args) {
      return tag + " : " + (args.length > 0 ? String.format(Locale.US, format, args) : format);
   }
}
