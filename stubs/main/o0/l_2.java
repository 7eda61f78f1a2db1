package o0;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Stand-in for Play services' sign-in storage (not rebuilt here): the signed-in account d and the
 * options e it was signed in with, kept for the run.
 */
public final class l_2 {
   private static l_2 storage;
   public GoogleSignInAccount d;
   public GoogleSignInOptions e;

   public static synchronized l_2 f(Context context) {
      if (storage == null) {
         storage = new l_2();
      }

      return storage;
   }

   public final synchronized void save(GoogleSignInAccount account, GoogleSignInOptions options) {
      this.d = account;
      this.e = options;
   }

   public final synchronized void clear() {
      this.d = null;
      this.e = null;
   }
}
