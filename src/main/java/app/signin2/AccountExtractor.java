/*
 * Pulls the GoogleSignInAccount out of a result; the cast fails for any StatusResult other than
 * SignInResultImpl.
 */
package app.signin2;

import api.StatusResult;

import common.ResultConverter;

public final class AccountExtractor implements ResultConverter {
    public AccountExtractor() {
        super();
    }

    @Override
    public final Object convert(StatusResult result) {
        return ((SignInResultImpl) result).account;
    }
}
