package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcelable;

import app.signin2.SignInParcelCreator;

import java.util.ArrayList;

/**
 * Stand-in for Play services' GoogleSignInAccount (not rebuilt here): a signed-in player. i is
 * the expiry in epoch seconds.
 */
public final class GoogleSignInAccount {
   public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new SignInParcelCreator(0);
   public final String id;
   public final long i;

   public GoogleSignInAccount(int versionCode, String id, String idToken, String email, String displayName, Uri photoUrl, String serverAuthCode, long expirationTimeSecs, String obfuscatedId, ArrayList scopes, String givenName, String familyName) {
      this.id = id;
      this.i = expirationTimeSecs;
   }
}
