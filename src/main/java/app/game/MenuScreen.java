/*
 * A modal overlay drawn over a game screen. It offers three chapter cards chosen from a descriptor
 * sequence by the player's progress and lets the player pick one by pointer or keys. On
 * confirmation it increments that chapter's encoded progress slot, decrements a counter and hands
 * control back to the game screen. openScreen builds the widgets on its first call and rebinds the
 * cards on every call.
 */
package app.game;

import app.util.AppUtil;
import game.assets.TextBlock;
import mojo.Activity;
import mojo.Base;
import mojo.Datum;
import mojo.GameHost;
import mojo.Sprites;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.Panel;

public final class MenuScreen extends Activity {
	public static MenuScreen instance;
	public FocusContainer rootGroup;
	public MenuItem[] menuItems;
	public MapData menuData;
	public BaseScreen gameScreen;
	public int titleY;
	public int selectedIndex;
	public Panel submitButton;
	public TextBlock headerLabel;
	public TextBlock footerLabel;
	public Container panel;

	/**
	 * Created on the first call, and later calls return the same instance.
	 */
	public static MenuScreen getInstance() {
		if (instance == null) {
			instance = new MenuScreen();
		}

		return instance;
	}

	@Override
	public final void onPause() {
		this.gameScreen.onPause();
	}

	/**
	 * Walks the order array cyclically from start modulo its length and stops at the first slot
	 * whose value is below that chapter's index. If the walk wraps around without a hit, it uses
	 * fallback. The card is bound at value+1 with no counter, and the chosen position is returned.
	 * For example, with length 6 and start 8 the walk begins at 2, and if order[2] is complete and
	 * order[3] is not, it returns 3.
	 */
	public final int pickSlot(MenuItem item, LevelProgress progress, byte[] order, int start, int fallback) {
		int cycle = order.length;
		int first = start % cycle;
		ChapterData[] chapters = this.menuData.enemyTypes;
		int index = first;
		do {
			byte slot = order[index];
			ChapterData chapter = chapters[slot];
			if (progress.getSlotValue(slot) < chapter.index) {
				fallback = index;
				break;
			}

			++index;
			index %= cycle;
		} while (index != first);

		byte iconId = order[fallback];
		item.bindData(chapters[iconId], progress.getSlotValue(iconId) + 1, -1);
		return fallback;
	}

	public final void openScreen(BaseScreen demo, String header, String hint) {
		if (this.rootGroup == null) {
			// Data table entry 765 supplies the chapters and the descriptor sequence.
			this.menuData = (MapData) Datum.table[765];
			this.headerLabel = UiTheme.smallFont.createRenderer();
			this.footerLabel = UiTheme.hintFont.createRenderer();
			this.footerLabel.setColor(-3042986);
			this.rootGroup = new FocusContainer();
			this.panel = new Container();
			this.panel.layout = new BoxLayout2(50, 1);
			LayoutParams layoutParams = LayoutParams.create(0, 0);
			layoutParams.marginTop = 40;
			this.panel.style = layoutParams;
			// There are exactly three cards, and each card's eventId is its index so handleEvent
			// can tell them apart.
			this.menuItems = new MenuItem[3];

			for (int index = 0; index < 3; ++index) {
				MenuItem item = new MenuItem();
				item.eventId = index;
				item.addListener(this);
				this.menuItems[index] = item;
				this.panel.add(item);
			}

			this.rootGroup.add(this.panel);
			String buttonText = Base.NLS("SELECT");
			Panel panel = new Panel();
			panel.layout = new BoxLayout2(8, 1);
			LayoutParams buttonParams = LayoutParams.create(2, 4);
			int verticalPadding = UiTheme.itemHeight;
			int horizontalPadding = verticalPadding + UiTheme.itemGap;
			buttonParams.paddingTop = verticalPadding;
			buttonParams.paddingRight = horizontalPadding;
			buttonParams.paddingBottom = verticalPadding;
			buttonParams.paddingLeft = horizontalPadding;
			panel.style = buttonParams;
			LayoutParams text = app.menu.MenuScreen.getLayout(1, 4);
			if (buttonText != null) {
				app.menu.MenuScreen.addText(panel, buttonText, UiTheme.boldFont, -1, text);
			}

			this.submitButton = panel;
			panel.addListener(this);
			this.rootGroup.add(this.submitButton);
			// Layout must run before the panel bounds are read for the title position.
			this.rootGroup.onShow();
			int panelTop = this.panel.bounds().y;
			this.titleY = panelTop - 40;
			// On viewports 600 pixels tall or less, the title sits 32 instead of 40 pixels above
			// the panel.
			if (GameHost.viewportHeight <= 600) {
				panelTop -= 32;
				this.titleY = panelTop;
			}
		}

		this.gameScreen = demo;
		this.headerLabel.setText(0, header);
		this.footerLabel.setText(0, hint);
		// Every open clears the selection and hides the button until a card is chosen.
		this.selectedIndex = -1;
		this.submitButton.visible = false;
		LevelProgress progress = demo.createScene();
		byte[] descriptor = this.menuData.tilesInterleaved;
		int i = 0;
		int salt = 0;
		// The start position depends on progress: it is the sum of each slot value XOR seed. For
		// example, values [5, 7] with seed 1 give 4 + 6 = 10, so start is 30 modulo the descriptor
		// length.
		while (i < progress.slotValues.length) {
			salt += progress.slotValues[i] ^ progress.seed;
			++i;
		}

		int start = salt * 3 % descriptor.length;
		int first = this.pickSlot(this.menuItems[0], progress, descriptor, start, start);
		// Each later search begins just after the previous pick, and both later cards fall back to
		// the first pick. If no unfinished chapter remains, cards can repeat.
		int second = this.pickSlot(this.menuItems[1], progress, descriptor, first + 1, first);
		this.pickSlot(this.menuItems[2], progress, descriptor, second + 1, first);
		// Keyboard navigation preselects the middle card.
		if (app.menu.MenuScreen.useKeyNav) {
			this.selectedIndex = 1;
			this.refreshSelection();
		}
	}

	public final void refreshSelection() {
		for (int i = 0; i < 3; ++i) {
			this.menuItems[i].setActive(i == this.selectedIndex);
		}

		// Only the card matching selectedIndex is lifted, and the button appears once any card is
		// chosen.
		GameHost.instance.dispatchMenuEvent();
		this.submitButton.visible = true;
	}

	@Override
	public final void onSizeChanged() {
		this.gameScreen.onSizeChanged();
		if (this.rootGroup != null) {
			this.rootGroup.setBounds(0, 0, GameHost.viewportWidth, GameHost.viewportHeight);
			int panelTop = this.panel.bounds().y;
			this.titleY = panelTop - 40;
			if (GameHost.viewportHeight <= 600) {
				panelTop -= 32;
				this.titleY = panelTop;
			}
		}
	}

	@Override
	public final void handleEvent(int id, Object param, Object data) {
		// A card click only selects. Any other source, such as the button or the confirm key,
		// confirms.
		if (param instanceof MenuItem) {
			this.selectedIndex = ((MenuItem) param).eventId;
			this.refreshSelection();
		} else {
			// Confirming does nothing while no card is chosen.
			if (this.selectedIndex != -1) {
				LevelProgress progress = this.gameScreen.createScene();
				// unlockCost is the progress slot index to advance.
				int slot = this.menuItems[this.selectedIndex].data.unlockCost;
				int[] values = progress.slotValues;
				int stored = values[slot];
				int seed = progress.seed;
				// Values are stored XOR-ed with the seed
				values[slot] = (stored ^ seed) + 1 ^ seed;
				AppUtil.addToSlot(progress.counter, -1);
				this.gameScreen.onResume();
				GameHost.instance.dispatchMenuEvent();
				this.gameScreen.setup(this);
			}

		}
	}

	@Override
	public final void keyPressed(int code, int type) {
		// Type 11 moves toward index 0 and type 12 toward index 2, clamped at both ends. With
		// nothing selected, either key picks the middle card.
		switch (type) {
		case 11: {
			int current = this.selectedIndex;
			if (current == -1) {
				this.selectedIndex = 1;
			} else {
				this.selectedIndex = Math.max(current - 1, 0);
			}

			this.refreshSelection();
			break;
		}
		case 12: {
			int current = this.selectedIndex;
			if (current == -1) {
				this.selectedIndex = 1;
			} else {
				this.selectedIndex = Math.min(current + 1, 2);
			}

			this.refreshSelection();
			break;
		}
		case 13:
			// The confirm key reuses handleEvent with this screen as the source, so it follows the
			// confirm path.
			this.handleEvent(0, this, null);
			break;
		default:
			break;
		}

	}

	@Override
	public final void onBack() {
	}

	@Override
	public final void render() {
		this.gameScreen.render();
		// The game frame is dimmed with a translucent black fill before the overlay is drawn.
		Sprites.drawSprite(0xA0000000, 0.0F, 0.0F, GameHost.viewportWidth, GameHost.viewportHeight);
		int centerX = GameHost.viewportWidth / 2;
		int currentY = this.titleY;
		this.footerLabel.draw((float) centerX, currentY, 24);
		// The footer sits at titleY, and the header is stacked above it by the footer's height
		// plus 4.
		currentY -= this.footerLabel.getHeight() + 4;
		this.headerLabel.draw((float) centerX, currentY, 24);
		this.rootGroup.paint();
	}

	@Override
	public final void onPointerDown(int pointerX, int pointerY) {
		this.rootGroup.onPointerDown(pointerX, pointerY);
	}

	@Override
	public final void onPointerMove(int mouseX, int mouseY) {
		this.rootGroup.onPointerMove(mouseX, mouseY);
	}

	@Override
	public final void onPointerUp(int pointerId, int buttons) {
		this.rootGroup.onPointerUp(pointerId, buttons);
	}
}
