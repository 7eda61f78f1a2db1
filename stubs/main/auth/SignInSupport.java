package auth;

import android.content.Context;

import a3.PlayLogger;

import o0.l_2;

/**
 * Stand-in for Play services' sign-in helpers (not rebuilt here): the sign-in logger and clearing
 * the stored sign-in.
 */
public final class SignInSupport {
   public static final PlayLogger logger = new PlayLogger(0, "GoogleSignInCommon");

   public static void clearSignIn(Context context) {
      l_2.f(context).clear();
   }
}
