/*
 * Base for menu screens. On entry it builds a root widget tree: the subclass's buildMenu output in
 * a row container, followed by its addExtras widgets. Each frame it forwards pointer and key input
 * to that root and paints it over a shared scrolling background. Keyboard navigation is on when
 * the platform reports certain features or a navigation key is pressed. It moves either the active
 * item of the panel given to layoutMenu or the focus through widgets registered with addFocusable,
 * and it acts on key release. showMessage temporarily replaces the root with a message box, and
 * restoreRoot brings the earlier root back.
 */
package app.menu;

import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.Layout;
import ui.widget.LayoutParams;
import ui.widget.ListItem;
import ui.widget.Panel;
import ui.widget.TextLabel;
import ui.widget.ToggleWidget;
import ui.widget.Widget;
import ui.widget.BoxLayout;

import app.game.GameHelpers;
import app.game.LabelledIcon;
import app.game.PulsingFrame;
import app.game.TiledBackground;
import app.game.UiTheme;

import app.util.AppUtil;
import app.util2.ObjectStack;

import game.assets.TextLayout;

import mojo.Actor;
import mojo.Activity;
import mojo.Datum;
import mojo.EventListener;
import mojo.GameHost;
import mojo.IntRect;
import mojo.Platform;
import mojo.Sprites;

public abstract class MenuScreen extends Activity {
	/**
	 * This is the tree that receives input and paints. showMessage swaps in the message box, and
	 * onEnter falls back to sharedPanel when initRoot leaves this unset.
	 */
	public FocusContainer rootPanel;
	/**
	 * Set by layoutMenu. While it is null, handleKey skips item selection.
	 */
	public Container contentPanel;
	/**
	 * Holds the keyboard focus order; applyFocus starts at its first element and handleKey cycles
	 * through it.
	 */
	public ObjectStack focusList;
	/**
	 * The key recorded on press. handleKey treats the release of that same key as the action and
	 * then resets this to -1.
	 */
	public int lastKeyCode = -1;
	public ListItem messageBox;
	/**
	 * Holds the GameHost.inputCounter stamp taken by showMessage; close compares against it.
	 */
	public int savedScroll;
	public boolean dialogMode;

	/**
	 * Fallback root shared by every screen whose initRoot leaves rootPanel null.
	 */
	public static FocusContainer sharedPanel;
	/**
	 * This is static, so the mode carries over from one screen to the next.
	 */
	public static boolean useKeyNav;
	// Lazily-allocated cache of reusable LayoutParams templates.
	// Slot index = col*6 + row, so 6x6 = 36 slots.
	public static final LayoutParams[] layoutCache = new LayoutParams[36];

	/** Returns {@code percent} percent of the viewport width, in pixels. */
	public static int percentOfWidth(int percent) {
		// Multiplying before dividing keeps precision: a width of 800 and percent 5 give 40.
		return GameHost.viewportWidth * percent / 100;
	}

	/** Create a group container, add it to parent, and return it */
	public static Container addGroup(Container parent, Layout layout, LayoutParams style) {
		Container group = new Container();
		group.layout = layout;
		group.style = style;
		parent.add(group);
		return group;
	}

	public static void addLabel(Container group, LayoutParams params, String text, TextLayout font) {
		TextLabel label = new TextLabel();
		label.setTextWithFont(text, font);
		// addLabel stores -1 here, where addText stores a color.
		label.cacheKey = -1;
		label.style = params;
		group.add(label);
	}

	public static TextLabel addText(Container group, String text, TextLayout font, int color, LayoutParams params) {
		TextLabel label = new TextLabel();
		label.style = params;
		label.setTextWithFont(text, font);
		label.cacheKey = color;
		group.add(label);
		return label;
	}

	public static TextLabel addFixedText(Container group, String text, TextLayout font, int color, LayoutParams params) {
		TextLabel label = new TextLabel();
		label.style = params;
		label.setTextWithFont(text, font);
		label.cacheKey = color;
		// Mark the label as formatted with an unbounded text width.
		if (!label.formatted) {
			label.formatted = true;
			label.textWidth = Integer.MAX_VALUE;
			label.needsRefresh = true;
		}
		group.add(label);
		return label;
	}

	/** Returns a cached LayoutParams.create(col, row), shared between callers. */
	public static LayoutParams getLayout(int col, int row) {
		// col and row must each lie in 0..5 to stay within the 36 slots. The cached object is
		// returned itself, so changing it alters every later caller's layout.
		int idx = col * 6 + row;
		LayoutParams r = layoutCache[idx];
		if (r == null) {
			r = LayoutParams.create(col, row);
			layoutCache[idx] = r;
		}
		return r;
	}

	public static void registerFocusable(Container group) {
		// Each focusable child is registered as a listener of its own group.
		for (int i = 0, n = group.childCount; i < n; ++i) {
			Widget child = group.children[i];
			if (child.isFocusable())
				group.addListener(child);
		}
	}

	public static void playClick() {
		GameHost.instance.dispatchMenuEvent();
	}

	public static void setGridLayout(Container group, int top, int left, int bottom, int right) {
		LayoutParams style = new LayoutParams();
		style.alignX = 5;
		style.alignY = 5;
		style.marginTop = top;
		style.marginLeft = left;
		style.marginBottom = bottom;
		style.marginRight = right;
		group.style = style;
	}

	@Override
	public void onEnter() {
		// Bind the shared theme to this screen and load its background if needed.
		UiTheme theme = UiTheme.instance;
		theme.owner = this;
		// The background is fetched from the data table and loaded only when the theme has none;
		// it then stays for later screens.
		if ((TiledBackground) theme.payload == null) {
			TiledBackground bg = (TiledBackground) Datum.table[744];
			theme.payload = bg;
			bg.load();
		}
		if (rootPanel == null) {
			// initRoot runs only while rootPanel is null, so later entries reuse the tree already
			// built.
			initRoot();
			if (rootPanel == null) {
				if (sharedPanel == null)
					sharedPanel = new FocusContainer();
				rootPanel = sharedPanel;
			}
		}
		// Key navigation is re-evaluated on every entry because useKeyNav is shared.
		useKeyNav = Platform.hasFeature(4) || Platform.hasFeature(3);
		applyFocus();
	}

	@Override
	public void update() {
		rootPanel.onDetach();
		((TiledBackground) UiTheme.instance.payload).advanceScroll();
	}

	public final void addFocusable(Widget widget) {
		if (focusList == null)
			focusList = new ObjectStack(8);
		focusList.push(widget);
	}

	public final void layoutMenu(Container contentPanel) {
		int btnGap = UiTheme.instance.smallFont.lineHeight();
		// Example: a line height of 20 gives max(50, 100) = 100 as the largest per-item height.
		int maxGap = Math.max(btnGap * 250 / 100, 100);
		int count = contentPanel.childCount;
		int maxAnim = 0;
		for (int i = 0; i < count; i++) {
			// The panel must hold at least one child, and every child must be a PulsingFrame as
			// made by addMenuItem, because count divides below and this cast has no check.
			PulsingFrame item = (PulsingFrame) contentPanel.children[i];
			maxAnim = Math.max(item.timer, maxAnim);
		}
		int viewTop = Platform.hasFeature(12) ? 40 : 30;
		// Each item gets an equal share of the free height, with btnGap and maxGap as bounds.
		// Example: height 600, top 30 and 4 items give (600 - 30 - 40) / 4 = 132 before bounding.
		int viewHeight = AppUtil.clampInt((GameHost.viewportHeight - viewTop - 40) / count, btnGap, maxGap);
		// The panel width is the widest label plus 130 pixels.
		maxAnim += 130;
		LayoutParams style = LayoutParams.create(2, 3);
		style.marginTop = viewTop;
		style.marginLeft = style.marginRight = 0;
		style.maxWidth = maxAnim;
		style.widthMode = 0;
		style.maxHeight = viewHeight * count;
		style.heightMode = 0;
		contentPanel.style = style;
		this.contentPanel = contentPanel;
		selectItem(0);
	}

	public void addExtras(FocusContainer panel) {
	}

	public final void addTitleBar(FocusContainer panel) {
		UiTheme env = UiTheme.instance;
		LabelledIcon btn = new LabelledIcon();
		// Event id 1 reaches handleMenuAction through handleEvent, and GameCenterMenu closes on
		// it.
		btn.eventId = 1;
		btn.weight = 2;
		btn.addListener(this);
		Actor icon = Actor.imageSet.getFrame(42);
		int color = UiTheme.menuTop;
		btn.icon = icon;
		btn.iconStyle = color;
		btn.width2 = icon.width;
		btn.height2 = icon.height;
		int pad = env.rowHeight;
		int itemHeight = env.itemHeight;
		GameHelpers.attachEffect(btn, 1, 3, pad, itemHeight, itemHeight, itemHeight);
		GameHelpers.createAttachedSprite(3, btn, 6);
		panel.add(btn);
	}

	public abstract void buildMenu(Container panel);

	public final Panel addMenuItem(Container panel, EventListener listener, int eventId, String label) {
		UiTheme theme = UiTheme.instance;
		PulsingFrame btn = new PulsingFrame();
		btn.eventId = eventId;
		btn.addListener(listener);
		btn.style = LayoutParams.DEFAULT;
		TextLabel label2 = addText(btn, label, theme.smallFont, theme.menuTop, theme.layout);
		label2.alignFlags = 34;
		// The text width is kept for sizing the menu in layoutMenu.
		btn.timer = theme.smallFont.measureString(label);
		panel.add(btn);

		return btn;
	}

	public final void addButton(FocusContainer panel, int eventId, String label) {
		UiTheme env = UiTheme.instance;
		LabelledIcon btn = GameHelpers.createNamedLabel(this, eventId, label, null);
		int v0 = env.itemHeight;
		int v1 = v0 + env.itemGap;
		GameHelpers.attachEffect(btn, 1, 4, 40, 80, v0, v1);
		GameHelpers.createAttachedSprite(3, btn, 1);
		panel.add(btn);
	}

	public final void addIconButton(FocusContainer panel, int eventId, String label, Actor icon) {
		UiTheme env = UiTheme.instance;
		LabelledIcon btn = GameHelpers.createNamedLabel(this, eventId, label, icon);
		int v0 = env.itemHeight;
		GameHelpers.attachEffect(btn, 2, 4, 40, v0 + env.itemGap, v0, 80);
		GameHelpers.createAttachedSprite(2, btn, 2);
		panel.add(btn);
	}

	public final void addImageButton(Container panel, LayoutParams style, int eventId, Actor state0, Actor state1) {
		ToggleWidget iconBtn = new ToggleWidget();
		iconBtn.setEnabled(true);
		iconBtn.eventId = eventId;
		if (!iconBtn.on) {
			iconBtn.on = true;
			// The toggle is switched on and announces it before this screen is added as a
			// listener, so that first event does not reach this screen.
			iconBtn.dispatchEvent(1, null);
		}
		iconBtn.onState = state0;
		iconBtn.offState = state1;
		iconBtn.addListener(this);
		iconBtn.style = style;
		panel.add(iconBtn);
	}

	public void refreshLayout() {
		UiTheme theme = UiTheme.instance;
		((TiledBackground) theme.payload).draw(((MenuScreen) theme.owner).dialogMode);
	}

	public final Panel findButtonAt(boolean sideRight) {
		int cx, cy;
		cx = GameHost.viewportWidth / 2;
		cy = GameHost.viewportHeight / 2;
		for (int i = 0, n = rootPanel.childCount; i < n; ++i) {
			Widget child = rootPanel.children[i];
			if (!(child instanceof Panel)) continue;
			Panel btn = (Panel) child;
			if (!btn.isFocusable()) continue;
			IntRect r = btn.bounds();
			// Passing true matches a button whose left edge is left of centre, and false one at or
			// right of it, in both cases only below the middle. Example: a viewport of 800x480
			// gives a centre of (400, 240), and a button at (100, 400) matches true.
			if (sideRight == (r.x < cx) && r.y > cy)
				return btn;
		}
		return null;
	}

	public final int findNextFocusable(int startIndex, int dir) {
		int count = contentPanel.childCount;
		// The search has no wrap and returns -1 past either end. A start of -1 with dir 1 begins
		// at index 0, so with nothing active, down picks the first visible item.
		for (int i = startIndex + dir; i >= 0 && i < count; i += dir) {
			Widget child = contentPanel.children[i];
			if (!(child instanceof Panel)) continue;
			if (child.visible)
				return i;
		}
		return -1;
	}

	public final int findSelectedIndex() {
		for (int i = 0, n = contentPanel.childCount; i < n; ++i) {
			Widget child = contentPanel.children[i];
			if (!(child instanceof Panel)) continue;
			if (((Panel) child).active)
				return i;
		}
		return -1;
	}

	public final void finishSuper() {
		// This calls the base close directly and skips the message-box wait in close.
		super.close();
	}

	public void handleMenuAction(int eventId) {
	}

	@Override
	public void handleEvent(int eventId, Object sender, Object data) {
		if (sender instanceof Widget) {
			// Widget events are routed by the sender's own eventId, which lets addMenuItem ids
			// such as 1283 arrive intact.
			handleMenuAction(((Widget) sender).eventId);
		}
	}

	// Key codes: 7 and 8 soft keys, 9 up, 10 down, 13 select.
	public final boolean handleKey(final int keyCode, boolean press) {
		if (!useKeyNav)
			return false;
		// A press only records the key, and its release is the repeat that acts. A release of some
		// other key is not a repeat.
		boolean repeat = !press && lastKeyCode == keyCode;
		handled: {
			if (contentPanel != null) {
				if (!repeat) {
					final int KEY_MASK = 0x2600;
					// Bits 9, 10 and 13 are set, so a press of up, down or select is consumed and
					// recorded. The keyCode < 32 test keeps Java's shift, which uses only the low
					// five bits, from mapping a large code onto these bits.
					if (keyCode < 32 && (KEY_MASK & (1 << keyCode)) != 0)
						break handled;
				} else {
					if (keyCode == 9) {
						int i = findSelectedIndex();
						i = findNextFocusable(i, -1);
						if (i != -1) {
							playClick();
							selectItem(i);
						}
						break handled;
					}
					if (keyCode == 10) {
						int i = findSelectedIndex();
						i = findNextFocusable(i, 1);
						if (i != -1) {
							playClick();
							selectItem(i);
						}
						break handled;
					}
					if (keyCode == 13) {
						int i = findSelectedIndex();
						if (i != -1) {
							Widget child = contentPanel.children[i];
							// Select calls handleEvent directly with the active child, just as a
							// tap on it would.
							handleEvent(child.eventId, child, null);
						}
						break handled;
					}
				}
			}
			if (focusList != null) {
				Widget focused = rootPanel.focused;
				if (!focused.acceptsKey(keyCode)) {
					int dir = keyCode == 9 ? -1 : keyCode == 10 ? 1 : 0;
					if (dir != 0) {
						if (!repeat)
							break handled;
						ObjectStack order = focusList;
						int n = order.size, k = -1;
						for (int i = 0; i < n; ++i)
							if (focused == order.elements[i]) {
								k = i;
								break;
							}
						// An unknown focus starts one step before the target, so the first step
						// lands on 0. Example: dir 1 gives k = -1, then (-1 + 1 + n) % n = 0; dir
						// -1 gives k = 1, then (1 - 1 + n) % n = 0.
						if (k == -1)
							k = -dir;
						Widget wnew = null;
						// At most n steps are tried. Widgets without a container are skipped, and
						// if none is attached, the key falls through to the soft-key check.
						for (int i = n; i > 0; --i) {
							k = (k + dir + n) % n;
							wnew = (Widget) order.elements[k];
							if (wnew.container != null) break;
							wnew = null;
						}
						if (wnew != null) {
							rootPanel.focused = wnew;
							playClick();
							break handled;
						}
					}
				}
			}
			final int BUTTON_MASK = 0x180;
			// The mask has bits 7 and 8 set, so only the two soft keys go past here.
			if (keyCode >= 32 || (BUTTON_MASK & (1 << keyCode)) == 0)
				return false;
			// Key 7 looks for the button starting left of centre, and key 8 for one on the right.
			Panel button = findButtonAt(keyCode == 7);
			if (button == null)
				return false;
			// The button fires only on release, while the press is consumed and recorded.
			if (repeat)
				button.dispatchEvent(button.eventId, null);
		}
		// Remember the pressed key so its release counts as a repeat.
		lastKeyCode = repeat ? -1 : keyCode;
		return true;
	}

	@Override
	public final void configurationChanged() {
		boolean wasUsingKeys = useKeyNav;
		boolean nowUsingKeys = Platform.hasFeature(4) || Platform.hasFeature(3);
		useKeyNav = nowUsingKeys;
		// Focus is reapplied only when switching into key navigation, not on every change.
		if (nowUsingKeys && !wasUsingKeys)
			applyFocus();
	}

	public final void restoreRoot() {
		if (rootPanel == messageBox)
			rootPanel = messageBox.panel != null ? messageBox.panel : sharedPanel;
	}

	public void initRoot() {
		FocusContainer root = new FocusContainer();
		Container menu = new Container();
		menu.layout = BoxLayout.ROW;
		menu.style = LayoutParams.DEFAULT;
		// The menu is built and added before addExtras, so extra buttons follow it among the
		// root's children.
		buildMenu(menu);
		root.add(menu);
		addExtras(root);
		root.onShow();
		rootPanel = root;
	}

	@Override
	public void onSizeChanged() {
		FocusContainer root = rootPanel;
		if (root != null) {
			root.setBounds(0, 0, GameHost.viewportWidth, GameHost.viewportHeight);
		}
	}

	@Override
	public void render() {
		refreshLayout();

		if (useKeyNav && focusList != null) {
			FocusContainer root = rootPanel;
			Widget focused = root.focused;
			if (focused != null && focused != root && focusList.contains(focused)) {
				// Highlight the focused widget.
				IntRect r = focused.bounds();
				int x = r.x, y = r.y;
				Sprites.drawSprite(3158112, x, y, r.width, r.height);
			}
		}

		rootPanel.paint();
	}

	@Override
	public void keyPressed(int state, int keyId) {
		// The first navigation key in touch mode only turns key navigation on and focuses the
		// first widget. The key itself is swallowed.
		if (!useKeyNav && (keyId >= 9 && keyId <= 12)) {
			useKeyNav = true;
			applyFocus();
			return;
		}

		if (handleKey(keyId, true))
			return;
		rootPanel.onCommand(keyId);
	}

	@Override
	public final void keyReleased(int state, int keyId) {
		if (handleKey(keyId, false))
			return;

		rootPanel.onAction(keyId);
		// While a previous screen is set, key 1 is passed on to the base as 2.
		super.keyReleased(state, (keyId == 1 && previous != null) ? 2 : keyId);
	}

	@Override
	public void close() {
		// A message shown without input dismissal blocks closing for a while.
		if (rootPanel == messageBox
				&& GameHost.inputCounter < savedScroll + 118800) {
			return;
		}
		super.close();
	}

	@Override
	public void onExit() {
	}

	@Override
	public void onPointerDown(int x, int y) {
		rootPanel.onPointerDown(x, y);
	}

	@Override
	public void onPointerMove(int x, int y) {
		rootPanel.onPointerMove(x, y);
	}

	@Override
	public void onPointerUp(int x, int y) {
		rootPanel.onPointerUp(x, y);
	}

	public final void applyFocus() {
		ObjectStack order = focusList;
		if (order == null)
			return;
		// Precondition: focusList exists only after addFocusable has pushed at least one widget.
		Widget button = (Widget) order.elements[0];
		rootPanel.setFocused(button);
	}

	public final void selectItem(int index) {
		Container contentPanel = this.contentPanel;
		if (contentPanel == null)
			return;
		// An index of -1, or one past the end, leaves every item inactive.
		for (int i = 0, n = contentPanel.childCount; i < n; ++i) {
			Widget child = contentPanel.children[i];
			if (!(child instanceof Panel)) continue;
			((Panel) child).setActive(i == index);
		}
	}

	public final void showMessage(String message, boolean clearOnInput) {
		if (messageBox == null) {
			TextLayout textLayout = UiTheme.instance.baseFont;
			messageBox = new ListItem();
			messageBox.background = textLayout;
		}
		// The panel is saved only when no message is showing, so calling this again while one
		// shows keeps the original root.
		if (rootPanel != messageBox)
			messageBox.panel = rootPanel;
		// The text is re-wrapped to 80% of the viewport width only when it differs from the
		// current label.
		if (!Platform.stringsEqual(messageBox.label, message)) {
			int w = GameHost.viewportWidth * 80 / 100;
			TextLayout l = messageBox.background;
			messageBox.label = l.wrapText(w, message);
			if (messageBox.textNode == null)
				messageBox.textNode = l.createRenderer();
			messageBox.textNode.setText(16, messageBox.label);
		}
		savedScroll = GameHost.inputCounter;
		messageBox.removeListener(this);
		// With clearOnInput true, the stamp is the current counter, so close refuses until
		// inputCounter has advanced 118800. With false, the stamp is moved back by 118800, so
		// close is not held, and this screen listens to the box. The listener is removed first, so
		// repeated calls do not register it twice.
		if (!clearOnInput) {
			savedScroll -= 118800;
			messageBox.addListener(this);
		}
		rootPanel = messageBox == null ? sharedPanel : messageBox;
	}

}
