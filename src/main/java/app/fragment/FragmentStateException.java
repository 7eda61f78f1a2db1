/*
 * Abstract FragmentException layer that the state exceptions here extend, adding nothing else.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public abstract class FragmentStateException extends FragmentException {

    public FragmentStateException(Fragment fragment, String message) {
        super(fragment, message);
    }

}
