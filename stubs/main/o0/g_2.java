package o0;

import android.content.Context;

import app.signin2.SignInResultImpl;

import client.GameRegistry;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * Stand-in for Play services' silent sign-in call (not rebuilt here): the local service signs in
 * its one player with the scopes asked for, for an hour, and stores the sign-in.
 */
public final class g_2 extends BasePendingResult implements Runnable {
   public static final String PLAYER_ID = "local-player";
   public final Context context;
   public final GoogleSignInOptions options;

   public g_2(GameRegistry registry, Context context, GoogleSignInOptions options) {
      this.context = context;
      this.options = options;
   }

   @Override
   public final void run() {
      long expiry = System.currentTimeMillis() / 1000L + 3600L;
      GoogleSignInAccount account = new GoogleSignInAccount(3, PLAYER_ID, null, null, "Player", null, null, expiry, null, this.options.c, null, null);
      l_2.f(this.context).save(account, this.options);
      this.m0(new SignInResultImpl(account, Status.f));
   }
}
