/*
 * Exception subclass of FragmentException that only forwards a fragment and message.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public final class FragmentAlreadyAddedException extends FragmentException {

    public FragmentAlreadyAddedException(Fragment fragment, String message) {
        super(fragment, message);
    }
}
