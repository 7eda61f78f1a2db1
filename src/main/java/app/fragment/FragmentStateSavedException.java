/*
 * Final FragmentStateException subclass whose constructor passes the fragment and message straight
 * up.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public final class FragmentStateSavedException extends FragmentStateException {

    public FragmentStateSavedException(Fragment fragment, String message) {
        super(fragment, message);
    }

}
