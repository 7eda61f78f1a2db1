package app.game;

import app.menu.ConfirmDialog;
import app.menu.MenuScreen;
import app.menu.TextTable;
import mojo.Activity;
import mojo.Base;
import mojo.Datum;
import mojo.GameHost;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.TextLabel;

/**
 * Main menu with the game mode, tutorial and controls entries.
 */
public final class MainMenuScreen extends MenuScreen
{
	// ==============================================================
	public static MainMenuScreen instance = instance = new MainMenuScreen();

	// ==============================================================
	@Override
	public final void buildMenu(Container container) {
		// Populate the menu button bar
		addMenuItem(container, this, 2, Base.NLS("WILDERNESS"));
		addMenuItem(container, this, 3, Base.NLS("DARK HARVEST"));
		addMenuItem(container, this, 4, Base.NLS("REPLAY TUTORIAL"));
		addMenuItem(container, this, 5, Base.NLS("GAMEPAD CONTROLS"));
		layoutMenu(container);
	}

	// ==============================================================
	@Override
	public final void handleMenuAction(int elementId) {
		Activity activity;

		// Handle menu button actions
		GameHost.instance.dispatchMenuEvent();
		// Pending input is flushed before any screen change. Ids 2 to 5 come from buildMenu; 1 is
		// the back action.
		switch (elementId) {

		// 1) Navigate back
		case 1:
			onBack();
			break;

		// 2) Navigate to the game controller screen
		case 2:
			GameApp.instance2.attachActivity(GameController.instance);
			break;

		// 3) Open the premium mode, or ask for access first
		case 3:
			int tier = GameController.instance.getTier();
			// Tier 3 or higher opens the battle screen directly; lower tiers get the access
			// dialog.
			if (tier >= 3) {
				GameApp.instance2.attachActivity(BattleScreen.INSTANCE);
				break;
			}

			// Build a confirmation dialog
			String[] localizations = TextTable.getStrings(8);
			ConfirmDialog dialog = new ConfirmDialog(2, localizations);
			dialog.title = Base.NLS("PREMIUM ACCESS");
			TextLabel label = dialog.titleLabel;
			if (label != null) {
				label.setText(dialog.title);
			}
			// This screen listens so handleEvent receives the dialog's answer.
			dialog.addListener(this);
			GameHost host = GameApp.instance2;
			// Record the current activity as the dialog's previous before replacing it.
			dialog.previous = host.activity;
			host.setActivity(dialog);
			break;

		// 4) Replay game tutorial
		case 4:
			// Combat state is entered before the game screen is attached.
			GameController.instance.enterCombat();
			GameApp.instance2.attachActivity(GameScreen2.instance);
			break;

		// 5) Navigate to controls screen
		case 5:
			activity = MenuButton.obtainSecondary(MenuButton.obtainPrimary(this, false), false);
			GameApp.instance2.setActivity(activity);
			break;
		}
	}

	// ==============================================================
	@Override
	public final void handleEvent(int source, Object event, Object obj) {

		// Intercept events from the confirmation dialog
		if (event instanceof ConfirmDialog) {
			// Source 1 opens the store, which returns to this menu; any other answer shows the
			// menu again.
			if (source == 1) {
				Activity activity = (StoreScreen) Datum.table[1238];
				activity.previous = this;
				GameApp.instance2.setActivity(activity);
			} else {
				GameApp.instance2.setActivity(this);
			}
		}

		// Route all other events to the super class
		else {
			super.handleEvent(source, event, obj);
		}
	}

	// ==============================================================
	@Override
	public final void addExtras(FocusContainer frame) {
		// Add the title
		addTitleBar(frame);
	}
}

//##################################################################
//# END CLASS
//##################################################################
