/*
 * Final FragmentStateException subclass whose constructor only forwards the fragment and message
 * upward.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public final class FragmentNotAttachedException extends FragmentStateException {

    public FragmentNotAttachedException(Fragment fragment, String message) {
        super(fragment, message);
    }
}
