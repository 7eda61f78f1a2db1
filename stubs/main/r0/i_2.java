package r0;

import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * Stand-in for Play services' optional pending result (not rebuilt here): wraps the call z whose
 * result may already be there.
 */
public final class i_2 {
   public final BasePendingResult z;

   public i_2(BasePendingResult z) {
      this.z = z;
   }
}
