package mojo;

import android.content.DialogInterface;

import net.hexage.reaper.MainActivity;

/**
 * Ends the activity once the install dialog is gone.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    private final MainActivity activity;

    public DialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.activity.finish();
    }
}
