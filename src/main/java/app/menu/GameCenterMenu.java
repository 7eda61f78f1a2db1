/*
 * Offers the sign-in service's favorite, achievements, leaderboard and sign-out actions, and
 * submits leaderboard scores. openMenu either shows the shared instance or, when only one of the
 * lists would be listed, opens that list directly. While entered, the screen listens to the
 * sign-in helper, so helper event 1 closes it. Items built by buildMenu report back through
 * MenuScreen.handleEvent into handleMenuAction. submitScore keeps the best value for each
 * leaderboard in its entry's timestamp field and sends a score only when it beats that value.
 */
package app.menu;

import androidx.fragment.app.PlayGamesCallback;

import b2.ReviewTask;

import app.game.MainMenuScreen2;

import app.signin.GameData;
import app.signin.GoogleSignInHelper;
import app.signin.PendingRequest;

import q0.NetworkClient;
import r0.RequestBuilder;
import v1.ScoreSubmission;
import a3.PlayLogger;

import ui.widget.Container;
import ui.widget.FocusContainer;

import mojo.Base;
import mojo.GameHost;
import mojo.Platform;

/**
 * Single shared screen offering the sign-in service actions; openMenu points previous at the
 * caller before showing it.
 */
public final class GameCenterMenu extends MenuScreen {
	/**
	 * This one instance is reused every time the menu opens.
	 */
	public static final GameCenterMenu instance = new GameCenterMenu();

	// Flags: 1 favorite, 2 leaderboards, 3 achievements, 7 sign out.
	public static void openMenu(MainMenuScreen2 prev) {
		GoogleSignInHelper helper = Platform.getSignInHelper();
		// With flag 1 set, openMenu does nothing at all.
		if (helper.hasFlag(1))
			return;
		GameData config = GoogleSignInHelper.config;
		boolean showAch = helper.hasFlag(3) && config.achievements.length > 0;
		boolean showLb = helper.hasFlag(2) && config.leaderboards.length > 0;
		boolean showSignOut = helper.hasFlag(7);
		int visibleCount = (showAch ? 1 : 0) + (showLb ? 1 : 0) + (showSignOut ? 1 : 0);
		// For example, achievements plus sign-out gives 2, so the menu opens. Achievements alone
		// gives 1 and opens that list directly. Sign-out alone, or nothing visible, does nothing.
		if (visibleCount > 1) {
			GameCenterMenu menu = instance;
			// previous is set before the switch, and keyReleased turns key 1 into 2 while it is
			// set.
			menu.previous = prev;
			GameHost.instance.setActivity(menu);
		} else if (showAch) {
			helper.loadAchievements();
		} else if (showLb) {
			helper.loadLeaderboards();
		}
	}

	public static void submitScore(int category, int score) {
		GoogleSignInHelper helper = Platform.getSignInHelper();
		// The signedIn field is checked here, but isSignedIn() is checked only after the new best
		// has been stored.
		if (helper == null || !helper.signedIn || !helper.hasFlag(2))
			return;
		long value = score;
		PendingRequest entry = null;
		GameData config = GoogleSignInHelper.config;
		// The first leaderboard whose kind equals category is used.
		for (int i = 0; i < config.leaderboards.length; ++i) {
			PendingRequest entry2 = config.leaderboards[i];
			if (category == entry2.kind) {
				entry = entry2;
				break;
			}
		}
		// An unknown category, or a score equal to or below the stored best, is dropped.
		if (entry == null || value <= entry.timestamp)
			return;
		// The best is recorded before the stored account is checked. With 500 stored, 500 is
		// skipped and 620 becomes the new best.
		entry.timestamp = value;
		String key = entry.key;
		if (!helper.isSignedIn())
			return;
		try {
			NetworkClient client = helper.leaderboardsClient;
			RequestBuilder builder = RequestBuilder.create();
			// The request carries the leaderboard key and score, is tagged 6637, and runs through
			// the leaderboards client. Any exception is only logged, and the stored best stays
			// raised.
			builder.call = new ScoreSubmission(key, value);
			builder.methodKey = 6637;
			client.execute(1, builder.build());
		} catch (Exception e) {
			Platform.logException(e);
		}
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		// This is paired with the removeListener call in onExit, so helper events reach
		// handleEvent only while the screen is entered.
		Platform.getSignInHelper().addListener(this);
	}

	@Override
	public final void addExtras(FocusContainer panel) {
		addTitleBar(panel);
	}

	@Override
	public final void buildMenu(Container parent) {
		GoogleSignInHelper helper = Platform.getSignInHelper();
		helper.addListener(this);
		GameData config = GoogleSignInHelper.config;

		// Items come in this order: Favorite, Achievements, Leaderboards, Sign Out. Each appears
		// only when its flag allows it and, for the lists, when config has entries.
		if (helper.hasFlag(1)) {
			addMenuItem(parent, this, 2, "Favorite");
		}
		if (helper.hasFlag(3) && config.achievements.length > 0)
			addMenuItem(parent, this, 5, Base.NLS("Achievements"));
		if (helper.hasFlag(2)) {
			// Example: a single leaderboard of kind 5 gives id 3 | 5<<8 = 1283. handleMenuAction
			// masks this to 3 and shifts it back to 5.
			if (config.leaderboards.length == 1)
				// A single leaderboard is opened directly; its id rides in the upper bits.
				addMenuItem(parent, this, 3 | (config.leaderboards[0].kind << 8), Base.NLS("Leaderboards"));
			else if (config.leaderboards.length > 1)
				addMenuItem(parent, this, 4, Base.NLS("Leaderboards"));
		}
		if (helper.hasFlag(7))
			addMenuItem(parent, this, 6, Base.NLS("Sign Out"));
		// layoutMenu sizes these items from their text widths and selects the first one.
		layoutMenu(parent);

	}

	// Ids: 1 close, 2 favorite, 3 single leaderboard, 4 leaderboards, 5 achievements, 6 sign out.
	@Override
	public final void handleMenuAction(int eventId) {
		GoogleSignInHelper helper = Platform.getSignInHelper();
		PendingRequest entry;
		// Only the low byte picks the action; the higher bits carry the leaderboard kind for case
		// 3.
		switch (eventId & 0xFF) {
			case 1:
				close();
				break;
			case 2:
				playClick();
				// Favorite only plays the click.
				break;
			case 3: {
				playClick();
				int kind = eventId >> 8;
				GameData config = GoogleSignInHelper.config;
				entry = null;
				for (int i = 0; i < config.leaderboards.length; ++i) {
					PendingRequest candidate = config.leaderboards[i];
					if (kind == candidate.kind) {
						entry = candidate;
						break;
					}
				}
				// If the kind is no longer in config, or the helper is signed out, the item does
				// nothing beyond the click.
				if (entry == null)
					break;
				String key = entry.key;
				if (!helper.isSignedIn())
					break;
				// Open the leaderboard and attach the result callbacks.
				try {
					NetworkClient client = helper.leaderboardsClient;
					RequestBuilder builder = RequestBuilder.create();
					builder.call = new PlayLogger(6, key);
					builder.methodKey = 6631;
					ReviewTask task = client.execute(0, builder.build());
					task.addSuccessListener(new PlayGamesCallback(20));
					task.addFailureListener(new PlayGamesCallback(12));
				} catch (Exception e) {
					Platform.logException(e);
				}
				break;
			}
			case 4:
				playClick();
				helper.loadLeaderboards();
				break;
			case 5:
				playClick();
				helper.loadAchievements();
				break;
			case 6:
				// Both the platform client and the helper are signed out. The menu closes even
				// when nobody was signed in or sign-out threw.
				if (helper.isSignedIn()) {
					try {
						helper.signInClient.signOut();
						helper.signOut();
					} catch (Exception e) {
						Platform.logException(e);
					}
				}
				close();
				break;
			default:
				break;
		}
	}

	@Override
	public final void handleEvent(int eventId, Object sender, Object data) {
		// Events from the message box end the screen through the base close, which skips the wait
		// in MenuScreen.close.
		if (sender == messageBox) {
			finishSuper();
			return;
		}
		if (sender == Platform.getSignInHelper()) {
			// Only helper event 1 acts. Other helper events are swallowed and never reach the base
			// handler.
			if (eventId == 1) {
				close();
			}
			return;

		}
		super.handleEvent(eventId, sender, data);
	}

	@Override
	public final void onExit() {
		Platform.getSignInHelper().removeListener(this);
	}
}
