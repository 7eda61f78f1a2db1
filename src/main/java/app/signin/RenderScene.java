package app.signin;

import b2.ReviewTask;
import b2.b_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Completion of the silent sign-in started by GoogleSignInHelper.run: the account's id becomes the
 * player id and the helper goes on with onSignedIn; any failure is onSignInFailed(2).
 */
public final class RenderScene implements b_2 {
   public final GoogleSignInHelper helper;

   public RenderScene(GoogleSignInHelper helper) {
      this.helper = helper;
   }

   @Override
   public final void a(ReviewTask task) {
      if (task.exception == null) {
         GoogleSignInAccount account = (GoogleSignInAccount)task.result;
         this.helper.playerId = account.id;
         this.helper.onSignedIn(account);
      } else {
         this.helper.onSignInFailed(2);
      }
   }
}
