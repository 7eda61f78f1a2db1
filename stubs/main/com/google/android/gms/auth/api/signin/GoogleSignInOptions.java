package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiDescriptor;

/**
 * Stand-in for Play services' GoogleSignInOptions (not rebuilt here): what a sign-in asks for.
 * m is the default sign-in (profile scope); n, o, p are the ID-token, Games-lite and Games scopes.
 */
public final class GoogleSignInOptions implements ApiDescriptor {
   public static final Scope n = new Scope(1, "openid");
   public static final Scope o = new Scope(1, "https://www.googleapis.com/auth/games_lite");
   public static final Scope p = new Scope(1, "https://www.googleapis.com/auth/games");
   public static final GoogleSignInOptions m;
   /** Scopes, account, ID token, server auth code, forced refresh code, server client id, hosted domain, extensions, log session id. */
   public final ArrayList c;
   public final Account d;
   public final boolean e;
   public final boolean f;
   public final boolean g;
   public final String h;
   public final String i;
   public final ArrayList j;
   public final String k;

   static {
      ArrayList scopes = new ArrayList<>();
      scopes.add(new Scope(1, "profile"));
      m = new GoogleSignInOptions(3, scopes, null, false, false, false, null, null, new HashMap<>(), null);
   }

   public GoogleSignInOptions(int versionCode, ArrayList scopes, Account account, boolean idTokenRequested, boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId, String hostedDomain, HashMap extensions, String logSessionId) {
      this.c = scopes;
      this.d = account;
      this.e = idTokenRequested;
      this.f = serverAuthCodeRequested;
      this.g = forceCodeForRefreshToken;
      this.h = serverClientId;
      this.i = hostedDomain;
      this.j = new ArrayList<>(extensions.values());
      this.k = logSessionId;
   }

   /**
    * Keys the extension list by position, so the constructor gets the same extensions back.
    */
   public static HashMap e0(List extensions) {
      HashMap map = new HashMap<>();
      if (extensions != null) {
         for(int index = 0; index < extensions.size(); ++index) {
            map.put(index, extensions.get(index));
         }
      }

      return map;
   }
}
