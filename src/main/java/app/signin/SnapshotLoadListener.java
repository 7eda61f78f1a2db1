package app.signin;

import b2.OnSuccessListener;

import mojo.GameHost;

import t0.z_2;

/**
 * Success of opening snapshot slot for reading: event 5 carries the slot and its bytes.
 */
public final class SnapshotLoadListener implements OnSuccessListener {
   public final int slot;
   public final GoogleSignInHelper helper;

   public SnapshotLoadListener(int slot, GoogleSignInHelper helper) {
      this.slot = slot;
      this.helper = helper;
   }

   @Override
   public final void onSuccess(Object result) {
      GameHost.postEvent(this.helper, 5, new SignInEvent(this.slot, ((z_2)result).data));
   }
}
