package availability;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Stand-in for Play services' availability check (not rebuilt here). The local service is there:
 * state is 0 unless set to an error code (1 missing, 2 update required, 3 disabled). No error can
 * be resolved here, so there is no resolution and no error dialog (callers show their own).
 */
public final class DefaultAvailabilityChecker extends AvailabilityChecker {
   public static final DefaultAvailabilityChecker instance = new DefaultAvailabilityChecker();
   public int state;

   @Override
   public final int checkAvailability(Context context, int minVersion) {
      return this.state;
   }

   @Override
   public final Intent getResolution(int errorCode, Context context, String tag) {
      return null;
   }

   public final Dialog c(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
      return null;
   }
}
