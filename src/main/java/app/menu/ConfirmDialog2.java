/*
 * Serves two screens, chosen by kind. Kind 0 is a one-line text input dialog: before the screen is
 * entered, the caller fills message (the prompt), payload (the starting text) and listener (an
 * EventSource). buildMenu builds the field and onEnter focuses it. The outcome goes back through
 * listener as event 0 with the typed text, or as event 1 on cancel. Any other kind is a menu with
 * Continue, Options and a third item labelled by message. There, payload ends up holding that
 * item's frame, and listener holds a ConfirmDialog that this screen listens to.
 */
package app.menu;

import app.game.GameApp;
import app.game.GameScreen2;
import app.game.OptionsMenu;
import app.game.PulsingFrame;
import app.game.UiTheme;
import app.util2.ByteBuffer2;
import mojo.Base;
import mojo.EventSource;
import mojo.EventTarget;
import mojo.Platform;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.TextField;
import ui.widget.TextLabel;
import ui.widget.Widget;

public final class ConfirmDialog2
extends MenuScreen {
    /**
     * Fixed at construction. Each override below branches on it: 0 selects the input dialog, and
     * anything else selects the menu.
     */
    public final int kind;
    public String message;
    /**
     * For kind 0, this is the text to preload, read as a String in buildMenu; null leaves the
     * field empty. For other kinds, it is the frame returned by addMenuItem for the third item,
     * whose first child is the label that onEnter rewrites.
     */
    public Object payload;
    /**
     * For kind 0, it receives event 0 with the text or event 1 on cancel. It is cast to
     * EventSource when firing, so it must be one.
     */
    public EventTarget listener;
    /**
     * The TextField for kind 0, and the menu container otherwise.
     */
    public Widget content;

    public ConfirmDialog2(int n2) {
        this.kind = n2;
    }

    @Override
    public final void onEnter() {
        switch (this.kind) {
            default: {
                super.onEnter();
                // Both defaults are filled only when still null, so a message or listener set
                // before entry is kept.
                if (this.message == null) {
                    this.message = Base.NLS("QUIT");
                }
                if (this.listener == null) {
                    this.listener = new ConfirmDialog(2, TextTable.getStrings(13));
                    this.listener.addListener(this);
                }
                ((TextLabel)((PulsingFrame)this.payload).children[0]).setText(this.message);
                ((Container)this.content).onShow();
                return;
            }
            case 0: 
        }
        super.onEnter();
        Platform.dialogOpen = true;
        this.rootPanel.setFocused((TextField)this.content);
    }

    @Override
    public void addExtras(FocusContainer focusContainer) {
        switch (this.kind) {
            default: {
                return;
            }
            case 0: 
        }
        this.addButton(focusContainer, 2, Base.NLS("CANCEL"));
        this.addIconButton(focusContainer, 1, Base.NLS("OK"), null);
    }

    @Override
    public final void buildMenu(Container container) {
        int n2;
        switch (this.kind) {
            default: {
                this.content = container;
                this.addMenuItem(container, this, 1, Base.NLS("CONTINUE"));
                this.addMenuItem(container, this, 5, Base.NLS("OPTIONS"));
                this.payload = this.addMenuItem(container, this, 6, this.message);
                this.layoutMenu(container);
                return;
            }
            case 0: 
        }
        n2 = MenuScreen.percentOfWidth(15);
        MenuScreen.setGridLayout(container, 80, n2, 80, n2);
        container.layout = new BoxLayout2(32, 2);
        if (this.message != null) {
            MenuScreen.addText(container, this.message, UiTheme.baseFont, -1, LayoutParams.ZERO);
        }
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.alignX = 5;
        this.content = new TextField();
        ((TextField)this.content).selectionAnchor = 0;
        ((TextField)this.content).style = layoutParams;
        ((TextField)this.content).addListener(this);
        String string = (String)this.payload;
        if (string != null) {
            // preset the text and put the caret at its end
            TextField textField = (TextField)this.content;
            ByteBuffer2 textBuffer = textField.buffer;
            // The string's char array becomes the buffer's storage, and length and cursor are set
            // to its size: for "abc" both become 3.
            char[] chars = string.toCharArray();
            textBuffer.data = chars;
            textBuffer.position = -1;
            textBuffer.gapEnd = -1;
            textField.cursor = textField.length = chars.length;
            textField.modified = true;
        }
        container.add((TextField)this.content);
    }

    @Override
    public void handleMenuAction(int n2) {
        switch (this.kind) {
            default: {
                return;
            }
            case 0: {
                // Cancel fires event 1 and then calls super.close. Calling this class's close
                // instead would fire event 1 a second time.
                if (n2 == 2) {
                    MenuScreen.playClick();
                    ((EventSource)this.listener).dispatchEvent(1, null);
                    super.close();
                    return;
                }
                // OK fires event 0 with the field's current text. Using super.close keeps close's
                // cancel event from following it.
                if (n2 == 1) {
                    MenuScreen.playClick();
                    String string = ((TextField)this.content).getText();
                    ((EventSource)this.listener).dispatchEvent(0, string);
                    super.close();
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void handleEvent(int n2, Object object, Object object2) {
        GameScreen2 gameScreen2;
        switch (this.kind) {
            default: {
                gameScreen2 = GameScreen2.instance;
                if (object == null) {
                    throw null;
                }
                MenuScreen.playClick();
                int eventId = ((Widget)object).eventId;
                // Id 1 switches the host to the game screen, 5 attaches the options menu, and 6
                // calls finishLevel(true). The click sound has already played for any widget.
                if (eventId == 1) {
                    GameApp.instance2.setActivity(gameScreen2);
                    return;
                }
                if (eventId == 5) {
                    GameApp.instance2.attachActivity(OptionsMenu.INSTANCE);
                } else if (eventId == 6) {
                    gameScreen2.finishLevel(true);
                }
                return;
            }
            case 0: 
        }
        // An event from the text field itself submits like OK, with the same event 0 and
        // super.close. Any other source goes to the base class.
        if (object == this.content) {
            MenuScreen.playClick();
            object = ((TextField)this.content).getText();
            ((EventSource)this.listener).dispatchEvent(0, object);
            super.close();
            return;
        }
        super.handleEvent(n2, object, object2);
    }

    @Override
    public void close() {
        switch (this.kind) {
            default: {
                super.close();
                return;
            }
            case 0: 
        }
        ((EventSource)this.listener).dispatchEvent(1, null);
        super.close();
    }

    @Override
    public void onExit() {
        switch (this.kind) {
            default: {
                super.onExit();
                return;
            }
            case 0: 
        }
        Platform.dialogOpen = false;
        super.onExit();
    }

    @Override
    public void textEntry(char ch) {
        // Control characters, such as ENTER's, are not typed.
        if (this.kind == 0 && !Character.isISOControl(ch)) {
            ((TextField)this.content).insert(ch);
        }
    }

    @Override
    public int translateKey(int n2) {
        switch (this.kind) {
            default: {
                return super.translateKey(n2);
            }
            case 0: 
        }
        // Only the low byte is matched, but unmatched codes are returned whole. For example, a
        // code whose low byte is 98 becomes 10, while one with low byte 50 is returned with its
        // high bits intact.
        switch (n2 & 0xFF) {
            default: {
                return n2;
            }
            case 100: {
                return 12;
            }
            case 99: {
                return 11;
            }
            case 98: {
                return 10;
            }
            case 97: {
                return 9;
            }
            case 96: 
        }
        return 2;
    }
}
