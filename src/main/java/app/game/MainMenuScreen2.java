/*
 * Builds the main menu list, sends menu actions to the screens they open, and drives sign-in.
 * buildMenu leaves out the premium and more-games entries once bit 0x10 is set in the tier slot.
 * START either resumes through the main menu screen or chains combat setup into the intro. Sign-in
 * results arrive in handleEvent from the sign-in helper. That event updates option flag 32, adds
 * the logo, or, when an auth action is pending, submits scores and opens the game-services menu.
 * update runs a progress load once, if option bit 0x20 was set when addExtras ran and a sign-in
 * helper exists.
 */
package app.game;

import app.menu.SettingsMenu;
import app.menu.CarouselMenu;
import app.menu.GameCenterMenu;
import app.menu.MenuScreen;
import app.menu.TextTable;
import app.signin.GoogleSignInHelper;
import app.util.AppUtil;
import game.assets.TextBlock;
import mojo.Activity;
import mojo.Base;
import mojo.Datum;
import mojo.GameHost;
import mojo.Platform;
import mojo.Actor;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.Layout;

/** Main menu: start, options, premium, more games, about and exit. */
public final class MainMenuScreen2 extends MenuScreen {

	public static MainMenuScreen2 current;

	public PulsingFrame startItem;
	/**
	 * Logo added by addLogo. It is null until then, which handleEvent uses to decide whether to
	 * add it.
	 */
	public LabelledIcon splash;
	/** Set when the saved progress is to be loaded on the next tick. */
	public boolean needsReload;
	/** Set while a sign-in started from the auth action is pending. */
	public boolean actionPending;

	// Menu action codes.
	private static final int ACT_START    = 1;
	private static final int ACT_OPTIONS  = 3;
	private static final int ACT_ABOUT    = 5;
	private static final int ACT_GAMES    = 6;
	private static final int ACT_PREMIUM  = 8;
	private static final int ACT_AUTH     = 10;
	private static final int ACT_EXIT     = 11;

	@Override
	public final void addExtras(FocusContainer j_) {
		// Option bit 0x20 requests a progress load on the first update that finds a sign-in
		// helper.
		needsReload = (GameApp.optionFlags & 0x20) != 0;
		addLogo(j_);
	}

	@Override
	public final void buildMenu(Container container) {
		// Premium is bit 0x10 of the tier slot; when it is set, the premium and more-games entries
		// are omitted.
		final boolean premium = (AppUtil.getSlotValue(GameController.instance.tierHandle) & 0x10) != 0;
		startItem = (PulsingFrame)addMenuItem(container, this, ACT_START, Base.NLS("START"));
		addMenuItem(container, this, ACT_OPTIONS, Base.NLS("OPTIONS"));
		if (!premium) addMenuItem(container, this, ACT_PREMIUM, Base.NLS("PREMIUM"));
		if (!premium && Platform.hasFeature(13)) {
			String label = "BRIGHTFORGE";
			// indexOf tests whether logTag occurs within the list string, so a tag such as ru or
			// uk gets the localized label and other tags keep the fixed one.
			if ("ru,uk".indexOf(AppUtil.logTag) != -1) label = Base.NLS("MORE GAMES");
			addMenuItem(container, this, ACT_GAMES, label);
		}
		addMenuItem(container, this, ACT_ABOUT, Base.NLS("ABOUT"));
		// The exit entry is added only when shieldDevice is set.
		if (GameApp.shieldDevice) addMenuItem(container, this, ACT_EXIT, Base.NLS("EXIT"));
		layoutMenu(container);
	}

	@Override
	public final void handleMenuAction(int action) {
		switch (action) {
		case ACT_START: {
			playClick();
			// A nonzero saveTime sends the player to the main menu screen instead of through
			// combat setup and the intro.
			if (GameController.instance.saveTime != 0L) {
				GameApp.instance2.attachActivity(MainMenuScreen.instance);
				break;
			}
			final Activity menu = MainMenuScreen.instance;
			// Sets the back chain: the menu returns here, the controller returns to the menu, and
			// the game screen returns here. The intro is shown first and returns to the game
			// screen after it has been wrapped twice by MenuButton.
			menu.previous = this;
			final GameController controller = GameController.instance;
			controller.previous = menu;
			controller.enterCombat();
			final Activity game = GameScreen2.instance;
			game.previous = this;
			final Activity s0 = MenuButton.obtainSecondary(MenuButton.obtainPrimary(game, true), true);
			final TextBlock titleFont = IntroScreen.titleFont;
			final Activity intro = (IntroScreen)Datum.table[14];
			intro.previous = s0;
			GameHost.instance.setActivity(intro);
			break;
		}
		case ACT_OPTIONS:
			playClick();
			GameApp.instance2.attachActivity(OptionsMenu.INSTANCE);
			break;
		case 4: {
			playClick();
			final Activity target = MenuButton.obtainSecondary(MenuButton.obtainPrimary(this, false), false);
			GameApp.instance2.setActivity(target);
			break;
		}
		case ACT_ABOUT:
			playClick();
			GameApp.instance2.attachActivity(SettingsMenu.current);
			break;
		case ACT_GAMES:
			playClick();
			GameApp.instance2.attachActivity(CarouselMenu.instance);
			break;
		case ACT_PREMIUM:
			playClick();
			GameApp.instance2.attachActivity((StoreScreen)Datum.table[1238]);
			break;
		case ACT_AUTH: {
			playClick();
			final GoogleSignInHelper authHelper = Platform.getSignInHelper();
			// When already signed in, the services menu opens at once. Otherwise a dialog is shown
			// and the action is marked pending, so the later sign-in event opens the menu.
			if (authHelper != null && authHelper.signedIn) {
				actionPending = false;
				GameCenterMenu.openMenu(this);
			} else {
				actionPending = true;
				final CancelDialog dialog = new CancelDialog();
				dialog.dialogMode = true;
				dialog.heading = TextTable.getString(14, 0);
				dialog.message = TextTable.getString(14, 1);
				final GameHost host = GameHost.instance;
				// The dialog returns to whatever activity was current.
				dialog.previous = host.activity;
				host.setActivity(dialog);
			}
			break;
		}
		case ACT_EXIT:
			Platform.activity.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public final void initRoot() {
		super.initRoot();
		MusicPlayer.switchTo(746);
	}

	@Override
	public final void handleEvent(int eventId, Object obj, Object data) {
		// Helper events: 3 counts as success, 2 clears flag 32 only when the helper status is 3,
		// and 1 clears it. In every case actionPending ends false.
		if (obj == Platform.getSignInHelper()) {
			restoreRoot();
			if (eventId == 3) {
				GameHost.instance.setOptionFlag(32, true);
				if (Platform.getSignInHelper().hasFlag(0)) {
					// The first success adds the logo and places it full-screen. A later success
					// with a pending action submits both scores and then opens the menu.
					if (splash == null) {
						addLogo(rootPanel);
						Layout.placeChild(splash, 0, 0, GameHost.viewportWidth, GameHost.viewportHeight);
					} else if (actionPending) {
						actionPending = false;
						final GameController controller = GameController.instance;
						final GoogleSignInHelper helper = Platform.getSignInHelper();
						if (helper != null && helper.signedIn) {
							GameCenterMenu.submitScore(0, AppUtil.getSlotValue(controller.playerState.dataStart));
							controller.updateAchievements();
						}
						final BattleScreen battle = BattleScreen.INSTANCE;
						final GoogleSignInHelper battleHelper = Platform.getSignInHelper();
						if (battleHelper != null && battleHelper.signedIn) {
							GameCenterMenu.submitScore(1, AppUtil.getSlotValue(battle.stats.dataStart));
							battle.reportProgress();
						}
						GameCenterMenu.openMenu(this);
					}
				}
				final GameApp app = GameApp.instance2;
				GoogleSignInHelper google = null;
				// With option bit 64 set and the helper signed in with flag 4, the app is
				// re-registered as a listener and score 1 is submitted.
				if ((GameApp.optionFlags & 64) != 0) {
					final GoogleSignInHelper helper = Platform.getSignInHelper();
					if (helper != null && helper.signedIn && helper.hasFlag(4)) google = helper;
				}
				if (google != null) {
					google.removeListener(app);
					google.addListener(app);
					google.submitScore(1);
				}
			} else if (eventId == 2) {
				if (Platform.getSignInHelper().status == 3) GameHost.instance.setOptionFlag(32, false);
			} else if (eventId == 1) {
				GameHost.instance.setOptionFlag(32, false);
			}
			actionPending = false;
		} else if (obj == messageBox) {
			// Closing the message box only restores the root.
			restoreRoot();
		} else super.handleEvent(eventId, obj, data);
	}

	@Override
	public final void update() {
		super.update();
		// Without a helper, needsReload stays set, so the load waits for a later update.
		if (Platform.getSignInHelper() == null) return;
		if (needsReload) {
			needsReload = false;
			startProgressLoad();
		}
	}

	@Override
	public final void keyPressed(int modifiers, int key) {
		// Key 5 is a shortcut for the auth action.
		if (key == 5) {
			handleMenuAction(ACT_AUTH);
		} else super.keyPressed(modifiers, key);
	}

	public final void addLogo(Container container) {
		LabelledIcon icon = GameHelpers.createNamedLabel(this, 10, null, Actor.imageSet.getFrame(50));
		// Forces bit 2 on and keeps the other flag bits.
		icon.flags = icon.flags & -3 | 2;
		icon.icon = Actor.imageSet.getFrame(50);
		icon.iconStyle = -858993460;
		icon.width2 = icon.icon.width;
		icon.height2 = icon.icon.height;
		int h = UiTheme.itemHeight + UiTheme.itemGap;
		GameHelpers.attachEffect(icon, 1, 4, 40, 80, UiTheme.itemHeight, h);
		GameHelpers.createAttachedSprite(4, icon, 1);
		container.add(icon);
		splash = icon;
	}

	public final void startProgressLoad() {
		GoogleSignInHelper google = Platform.getSignInHelper();
		google.removeListener(this);
		// This screen listens so the helper's result arrives in handleEvent.
		google.addListener(this);
		// When already signed in, success (event 3) is reported at once. Otherwise a sign-in
		// starts on the UI thread unless one is already running, with a default title if none is
		// set.
		if (google.signedIn) {
			google.dispatchEvent(3, null);
		} else if (!google.signingIn) {
			google.signingIn = true;
			if (google.title == null) google.title = Base.NLS("Game Progress");
			Platform.activity.runOnUiThread(google);
		}
	}
}
