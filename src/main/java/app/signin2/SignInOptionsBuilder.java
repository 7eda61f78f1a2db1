/*
 * Collects sign-in settings in public mutable fields, either empty or copied from an existing
 * GoogleSignInOptions. The copying constructor rejects a null argument through
 * ObjectUtils.checkNotNull before reading it. It then replaces the empty set and map created just
 * above with values taken from the options' one-letter fields.
 */
package app.signin2;

import android.accounts.Account;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.HashMap;
import java.util.HashSet;

import common.ObjectUtils;

public final class SignInOptionsBuilder {
    public Account account;
    public String hostedDomain;
    public boolean forceCodeRefresh;
    public HashMap extensions;
    public HashSet scopes;
    public String sessionId;
    public boolean serverAuthRequested;
    public boolean idTokenRequested;
    public String serverClientId;

    public SignInOptionsBuilder() {
        super();
        this.scopes = new HashSet<>();
        this.extensions = new HashMap<>();
    }

    public SignInOptionsBuilder(GoogleSignInOptions googleSignInOptions) {
        super();
        this.scopes = new HashSet<>();
        this.extensions = new HashMap<>();
        ObjectUtils.checkNotNull(googleSignInOptions);
        // The scopes go into a new HashSet, so later edits to the builder's set leave the options'
        // own collection untouched.
        this.scopes = new HashSet<>(googleSignInOptions.c);
        this.forceCodeRefresh = googleSignInOptions.f;
        this.serverAuthRequested = googleSignInOptions.g;
        this.idTokenRequested = googleSignInOptions.e;
        this.serverClientId = googleSignInOptions.h;
        this.account = googleSignInOptions.d;
        this.hostedDomain = googleSignInOptions.i;
        this.extensions = GoogleSignInOptions.e0(googleSignInOptions.j);
        this.sessionId = googleSignInOptions.k;
    }
}
