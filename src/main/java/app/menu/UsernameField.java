/*
 * An editable text value that asks for new input when its row panel is clicked and reports the
 * result to its own listeners. A click fires event 1 with the current text. If online, it then
 * opens either a SubmitTask on the UI thread or an in-game ConfirmDialog2, chosen by platform
 * features, and remembers the returned source in pendingTask. That source's event 0 fires event 2
 * with the new text, but only when it differs from savedText.
 */
package app.menu;

import mojo.EventSource;
import mojo.EventTarget;
import mojo.GameHost;
import mojo.Platform;
import mojo.SubmitTask;
import ui.widget.Panel;
import ui.widget.TextLabel;

public final class UsernameField
extends EventTarget {
    public int kind;
    public String label;
    public PromoCodeScreen owner;
    public boolean online;
    /**
     * Only results from this source count. A source from an earlier request is ignored once a new
     * one replaces it.
     */
    public EventSource pendingTask;
    public Panel inputField;
    public TextLabel hint;
    public String savedText;
    public int maxLength;
    public String text;

    @Override
    public final void handleEvent(int n2, Object object, Object object2) {
        if (object instanceof Panel) {
            // Fired before savedText is read below, so a listener that stores the text there makes
            // it the dialog's starting text.
            this.dispatchEvent(1, this.text);
            if (this.online) {
                GameHost.instance.dispatchMenuEvent();
                String string = this.label;
                String string2 = this.savedText;
                EventSource eventSource;
                SubmitTask submitTask;
                if (Platform.hasFeature(5) && Platform.hasFeature(9)) {
                    int n3 = this.maxLength;
                    submitTask = new SubmitTask();
                    eventSource = submitTask;
                    submitTask.title = string;
                    submitTask.text = string2;
                    submitTask.maxLength = n3;
                    Platform.activity.runOnUiThread(submitTask);
                } else if (!Platform.hasFeature(4) && !Platform.hasFeature(10)) {
                    int n3 = this.maxLength;
                    submitTask = new SubmitTask();
                    eventSource = submitTask;
                    submitTask.title = string;
                    submitTask.text = string2;
                    submitTask.maxLength = n3;
                    Platform.activity.runOnUiThread(submitTask);
                } else {
                    // no native input dialog available, ask inside the game
                    ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(0);
                    confirmDialog2.message = string;
                    confirmDialog2.payload = string2;
                    confirmDialog2.dialogMode = true;
                    eventSource = new EventSource();
                    confirmDialog2.listener = eventSource;
                    confirmDialog2.previous = this.owner;
                    GameHost gameHost = GameHost.instance;
                    confirmDialog2.previous = gameHost.activity;
                    gameHost.setActivity(confirmDialog2);
                }
                this.pendingTask = eventSource;
                eventSource.addListener(this);
            }
            return;
        }
        // Event 1 from the source, which ConfirmDialog2 sends on cancel, is ignored.
        if (object == this.pendingTask && n2 == 0) {
            String string = (String)object2;
            if (!Platform.stringsEqual(string, this.savedText)) {
                this.dispatchEvent(2, string);
            }
        }
    }
}
