/*
 * Pairs a GoogleSignInAccount with the Status of the call that produced it. getStatus returns the
 * stored Status, and AccountExtractor reads the account field directly.
 */
package app.signin2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import api.StatusResult;

public final class SignInResultImpl implements StatusResult {
    public final GoogleSignInAccount account;
    public final Status status;

    public SignInResultImpl(GoogleSignInAccount googleSignInAccount, Status status) {
        super();
        this.account = googleSignInAccount;
        this.status = status;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }
}
