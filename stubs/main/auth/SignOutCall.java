package auth;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import client.GameRegistry;

/**
 * Stand-in for Play services' sign-out call (not rebuilt here): the local service keeps no
 * session beyond the stored sign-in, which SignInClient has already cleared, so it succeeds.
 */
public final class SignOutCall extends BasePendingResult implements Runnable {
   public SignOutCall(GameRegistry registry, int kind) {
   }

   @Override
   public final void run() {
      this.m0(Status.f);
   }
}
