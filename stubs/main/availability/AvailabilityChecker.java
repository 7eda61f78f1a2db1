package availability;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Play services' availability check (not rebuilt here): 0 when Play services can be
 * used, else an error code.
 */
public abstract class AvailabilityChecker {
   public abstract int checkAvailability(Context context, int minVersion);

   public abstract Intent getResolution(int errorCode, Context context, String tag);
}
