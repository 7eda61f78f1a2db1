/*
 * Shows one shared profile screen with a single focusable Username row, edited through a
 * UsernameField. Clicking the row makes the field report its current text as event 1, which this
 * screen stores as savedText. The field then asks for a new name and, when it differs, reports it
 * as event 2, which updates form.text and the row's label. Events with a null source carry status
 * codes that are shown through showMessage, and dismissing the message box restores the root
 * panel.
 */
package app.menu;

import app.game.UiTheme;
import mojo.Activity;
import mojo.Base;
import mojo.GameHost;
import mojo.Platform;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.Panel;
import ui.widget.Widget;

public final class PromoCodeScreen
extends MenuScreen {
    /**
     * Built once in the static block with dialogMode set; callers use this one screen.
     */
    public static final PromoCodeScreen instance;
    /**
     * Created in buildMenu. onEnter reads form.hint, so buildMenu must have run first.
     */
    public UsernameField form;

    static {
        PromoCodeScreen promoCodeScreen;
        instance = promoCodeScreen = new PromoCodeScreen();
        promoCodeScreen.dialogMode = true;
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        this.restoreRoot();
        // The username row shows the name as it stands now.
        this.form.hint.setText(this.form.text);
    }

    @Override
    public final void addExtras(FocusContainer focusContainer) {
        this.addTitleBar(focusContainer);
    }

    @Override
    public final void buildMenu(Container container) {
        int n2 = MenuScreen.percentOfWidth(0);
        MenuScreen.setGridLayout(container, 0, n2, 0, n2);
        this.form = new UsernameField();
        // Kind 1 is what handleEvent checks to treat this field's events as username edits.
        this.form.kind = 1;
        this.form.online = true;
        this.form.label = Base.NLS("Username");
        UsernameField usernameField = this.form;
        // On a fresh field, text is still null, so it becomes "-". hint is also still null, so the
        // label update is skipped.
        if (!Platform.stringsEqual("-", usernameField.text)) {
            usernameField.text = "-";
            if (usernameField.hint != null) {
                usernameField.hint.setText("-");
                usernameField.hint.onShow();
            }
        }
        usernameField = this.form;
        usernameField.maxLength = 20;
        usernameField.addListener(this);
        Container panel = new Panel();
        panel.layout = new BoxLayout2(8, 2);
        container.add(panel);
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.alignY = 3;
        layoutParams.alignX = 1;
        layoutParams.marginBottom = 8;
        MenuScreen.addText(panel, Base.NLS("PROFILE"), UiTheme.boldFont, -1, layoutParams);
        UsernameField usernameField2 = this.form;
        usernameField2.owner = this;
        LayoutParams layoutParams2 = MenuScreen.getLayout(1, 3);
        layoutParams = MenuScreen.getLayout(5, 3);
        BoxLayout2 boxLayout = new BoxLayout2(0, 2);
        Panel panel2 = new Panel();
        panel2.layout = boxLayout;
        panel2.style = layoutParams;
        // Clicks on the row go to the field, not to this screen. The field then reports to this
        // screen through the listener added above.
        panel2.addListener(usernameField2);
        if (usernameField2.text == null) {
            usernameField2.text = "";
        }
        MenuScreen.addText(panel2, usernameField2.label, UiTheme.baseFont, -1, layoutParams2);
        // The second label shows the value. It is kept as hint, which both onEnter and event 2
        // rewrite.
        usernameField2.hint = MenuScreen.addText(panel2, usernameField2.text, UiTheme.baseFont, -1, layoutParams2);
        panel.add(panel2);
        usernameField2.inputField = panel2;
        this.addFocusable(this.form.inputField);
    }

    @Override
    public final void handleMenuAction(int n2) {
        // Only the low byte of the id is compared; id 1 closes the screen.
        if ((n2 & 0xFF) == 1) {
            this.close();
            return;
        }
    }

    @Override
    public final void handleEvent(int n2, Object object, Object object2) {
        if (object == this.messageBox) {
            this.restoreRoot();
            return;
        }
        // A null source carries a status code in n2. Code 1 shows the connection-failed message
        // and 9 the cannot-redeem message. Code 10 shows the accepted message with object2 on a
        // second line.
        if (object == null) {
            if (n2 != 1) {
                if (n2 == 2) {
                    this.restoreRoot();
                    throw null;
                }
                switch (n2) {
                    default: {
                        return;
                    }
                    case 9: {
                        this.showMessage(Base.NLS("Cannot Redeem Promocode"), false);
                        return;
                    }
                    case 10: {
                        this.showMessage(String.valueOf(Base.NLS("Promocode Accepted")) + '\n' + object2, false);
                        return;
                    }
                    case 11: {
                        throw null;
                    }
                    case 12:
                }
                throw null;
            }
            this.showMessage(Base.NLS("Connection Failed"), false);
            return;
        }
        // Field events are handled by kind: 1 is this screen's username row, 3 has its own branch,
        // and other kinds are ignored.
        if (object instanceof UsernameField) {
            if (((UsernameField)object).kind != 1) {
                if (((UsernameField)object).kind == 3) {
                    if (n2 == 1) {
                        throw null;
                    }
                    String string = (String)object2;
                    Activity activity = GameHost.instance.activity;
                    if ((activity == GameHost.transition ? GameHost.transition.incoming : activity) == this) {
                        throw null;
                    }
                }
            } else {
                // Event 1 arrives before the field opens its input. The stored savedText therefore
                // becomes the dialog's starting text and the value that results are compared with.
                // A null value is stored as the string "null".
                if (n2 == 1) {
                    UsernameField usernameField = this.form;
                    object = Platform.activity;
                    usernameField.savedText = object2 == null ? "null" : object2.toString();
                    return;
                }
                // Event 2: the name was changed in the input dialog.
                this.form.text = (String)object2;
                this.form.hint.setText(this.form.text);
                return;
            }
        } else if (object instanceof Widget) {
            this.handleMenuAction(((Widget)object).eventId);
            return;
        }
    }

    @Override
    public final void onExit() {
        super.onExit();
    }
}
