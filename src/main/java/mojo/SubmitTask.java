package mojo;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Asks for a text in a native dialog on the UI thread. The answer is posted to the listeners on
 * the game thread: event 0 with the text, or event 1 when cancelled.
 */
public final class SubmitTask extends EventSource implements Runnable {
    public String title;
    public String text;
    public int maxLength;

    @Override
    public void run() {
        EditText field = new EditText(Platform.activity);
        field.setSingleLine();
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(this.maxLength)});
        field.setText(this.text);
        new AlertDialog.Builder(Platform.activity)
                .setTitle(this.title)
                .setView(field)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> GameHost.postEvent(this, 0, field.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> GameHost.postEvent(this, 1, null))
                .setOnCancelListener(dialog -> GameHost.postEvent(this, 1, null))
                .show();
    }
}
