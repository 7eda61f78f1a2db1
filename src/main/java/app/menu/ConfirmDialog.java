/*
 * Shows a modal message with an optional title and one or two answer buttons, and reports the
 * answer through dispatchEvent: 1 for confirm and 0 for decline. The constructor fixes the button
 * set and message lines. title must be assigned before the screen is first entered, because
 * MenuScreen.initRoot calls buildMenu, which reads it, and only then calls addExtras to add the
 * buttons after the text.
 */
package app.menu;

import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.TextLabel;
import ui.widget.Widget;

import app.game.UiTheme;

import app.util2.StringUtil;

import game.assets.TextLayout;

import mojo.Base;

public class ConfirmDialog extends MenuScreen {
	public final int buttonType;
	public final String[] messages;
	public final int messageCount;
	public String title;
	public TextLabel titleLabel;

	// Button types: 1 OK only, 3 OK/CANCEL, otherwise YES/NO.
	public ConfirmDialog(int buttonType, String[] message) {
		this.buttonType = buttonType;
		this.messages = message;
		this.messageCount = message.length;
		// While this screen owns the theme, refreshLayout passes this flag to the background's
		// draw call.
		dialogMode = true;
	}

	@Override
	public final void addExtras(FocusContainer panel) {
		int btn = buttonType;
		if (btn == 1) {
			addIconButton(panel, 1, Base.NLS("OK"), null);
		} else if (btn == 3) {
			// CANCEL and NO are added before OK and YES, so they come first among the root's
			// children; the ids are the same for every button type.
			addButton(panel, 2, Base.NLS("CANCEL"));
			addIconButton(panel, 1, Base.NLS("OK"), null);
		} else {
			addButton(panel, 2, Base.NLS("NO"));
			addIconButton(panel, 1, Base.NLS("YES"), null);
		}
	}

	@Override
	public final void buildMenu(Container panel) {
		int pad = percentOfWidth(UiTheme.margin);
		int pw = UiTheme.itemWidth;
		int ph = 0;
		// setGridLayout takes margins in top, left, bottom, right order, so this gives a top
		// margin of 0, pad on both sides, and itemWidth as the bottom margin.
		setGridLayout(panel, ph, pad, pw, pad);
		panel.style.alignY = 0;
		panel.layout = new BoxLayout2(8, 2);

		// The title and every message label share this one params object, so changing it moves all
		// of them.
		LayoutParams tmp = new LayoutParams();
		tmp.alignX = 5;
		tmp.marginTop = 8;
		tmp.marginBottom = 8;
		String title = this.title;
		if (title != null) {
			titleLabel = addText(panel, title, UiTheme.baseFont, UiTheme.outlineColor, tmp);
			titleLabel.alignFlags = 16;
		}
		TextLayout footer = UiTheme.instance.footerFont;
		for (int i = 0; i < messageCount; ++i) {
			String msg = messages[i];
			// Entries that StringUtil.isBlank rejects produce no label at all.
			if (!StringUtil.isBlank(msg))
				addFixedText(panel, msg, footer, UiTheme.instance.selectedIndex, tmp).alignFlags = 16;
		}
	}

	// Button id 2 declines, id 1 confirms.
	@Override
	public final void handleEvent(int eventId, Object sender, Object data) {
		// The sender's own eventId is tested, and the eventId argument is ignored.
		int event = ((Widget) sender).eventId;
		if (event == 2) {
			playClick();
			dispatchEvent(0, null);
		} else if (event == 1) {
			playClick();
			dispatchEvent(1, null);
		}
	}

	@Override
	public final void keyPressed(int state, int keyId) {
		// Key 13 confirms for every button type, including an OK-only dialog.
		if (keyId == 13) {
			playClick();
			dispatchEvent(1, null);
			return;
		}
		int btn = buttonType;
		// Keys 12 and 11 answer only for types 2 and 3; on other types, and for all other keys,
		// the key goes to the base navigation.
		if (btn == 3 || btn == 2) {
			if (keyId == 12) {
				playClick();
				dispatchEvent(1, null);
				return;
			}
			if (keyId == 11) {
				playClick();
				dispatchEvent(0, null);
				return;
			}
		}
		super.keyPressed(state, keyId);
	}

	@Override
	public final void close() {
		// Closing counts as declining: it reports 0 and does not call MenuScreen.close.
		playClick();
		dispatchEvent(0, null);
	}
}
