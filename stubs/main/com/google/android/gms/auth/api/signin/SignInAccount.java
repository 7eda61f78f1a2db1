package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' SignInAccount (not rebuilt here): an e-mail, the account and a user id.
 */
public final class SignInAccount {
   public final String email;
   public final GoogleSignInAccount account;
   public final String userId;

   public SignInAccount(String email, GoogleSignInAccount account, String userId) {
      this.email = email;
      this.account = account;
      this.userId = userId;
   }
}
