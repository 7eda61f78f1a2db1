package app.signin;

import b2.OnFailureListener;

import mojo.GameHost;
import mojo.Platform;

/**
 * Failure of opening snapshot slot for reading: logged, then event 4 (with the slot) ends the
 * download chain.
 */
public final class SubmitScoreListener implements OnFailureListener {
   public final int slot;

   public SubmitScoreListener(int slot) {
      this.slot = slot;
   }

   @Override
   public final void onFailure(Exception e) {
      Platform.logException(e);
      GameHost.postEvent(GoogleSignInHelper.instance, 4, this.slot);
   }
}
