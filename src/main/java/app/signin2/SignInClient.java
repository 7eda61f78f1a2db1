/*
 * Signs the user out and works out which availability state the client is in. signOut always
 * clears the locally stored sign-in first. It then either completes at once or dispatches a
 * SignOutCall through the registry, depending on getAvailability. That answer is cached in the
 * static cachedAvailability, where 1 marks "not yet checked", so every instance shares the cached
 * value.
 */
package app.signin2;

import android.content.Context;

import androidx.fragment.app.PlayGamesCallback;
import androidx.fragment.app.u_2;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import net.hexage.reaper.MainActivity;

import api.ApiDescriptor;
import api.ApiSettings;
import api.NetworkClient;
import api.SimplePendingResult;

import auth.SignInSupport;
import auth.SignOutCall;

import availability.AvailabilityChecker;
import availability.DefaultAvailabilityChecker;

import client.GameRegistry;

import common.ResultTaskListener;

import compat.PlatformCheck;

import tasks.ReviewTaskSource;

public final class SignInClient extends NetworkClient {
    public static int cachedAvailability;

    static {
        cachedAvailability = 1;
    }

    public static final AccountExtractor accountExtractor = new AccountExtractor();

    public final void signOut() {
        // Availability is read before the local sign-in is cleared; a value of 3 takes the branch
        // that skips the remote call.
        boolean unavailable = getAvailability() == 3;
        SignInSupport.logger.log("Signing out", new Object[0]);
        SignInSupport.clearSignIn(context);
        GameRegistry registry = this.registry;
        BasePendingResult result;
        if (unavailable) {
            // Nothing to sign out from remotely: complete immediately.
            Status status = Status.f;
            result = new SimplePendingResult(registry, 1);
            result.m0(status);
        } else {
            SignOutCall call = new SignOutCall(registry, 0);
            result = call;
            registry.dispatcher.dispatch(1, call);
        }
        // Both branches meet here, so a ResultTaskListener links whichever result was built to a
        // new task source through the converter.
        PlayGamesCallback converter = new PlayGamesCallback(27);
        ReviewTaskSource source = new ReviewTaskSource();
        result.i0(new ResultTaskListener(result, source, converter));
    }

    public final synchronized int getAvailability() {
        int serviceState;
        int availability;
        // 1 is the unchecked marker set by the static block; any other value is returned as cached
        // without calling the checker.
        serviceState = cachedAvailability;
        if (serviceState == 1) {
            Context context = this.context;
            AvailabilityChecker checker = DefaultAvailabilityChecker.instance;
            availability = checker.checkAvailability(context, 12451000);
            if (availability == 0) {
                cachedAvailability = 4;
                return 4;
            }
            // A nonzero code with no resolution and a nonzero PlatformCheck caches 3; a code that
            // has a resolution, or a PlatformCheck of 0, caches 2.
            if (checker.getResolution(availability, context, null) == null && PlatformCheck.check(context) != 0) {
                cachedAvailability = 3;
                return 3;
            }
            cachedAvailability = 2;
            return 2;
        }
        return serviceState;
    }

    public SignInClient(Context context, MainActivity activity, u_2 listener, ApiDescriptor api, ApiSettings settings) {
        super(context, activity, listener, api, settings);
    }
}
