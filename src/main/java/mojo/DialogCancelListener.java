package mojo;

import android.content.DialogInterface;

/**
 * The button of the install dialog: it cancels the dialog, which dismisses it.
 */
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
