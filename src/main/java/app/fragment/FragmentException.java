package app.fragment;

import androidx.fragment.app.Fragment;

/**
 * Unchecked base for errors about one fragment, kept for handlers.
 */
public abstract class FragmentException extends RuntimeException {

    /**
     * The fragment that this exception is related to.
     */
    public final Fragment fragment;

    public FragmentException(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
