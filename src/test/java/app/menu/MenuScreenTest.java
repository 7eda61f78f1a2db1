/*
 * Robolectric tests for three menu screens: an about screen with a link, a yes/no confirm dialog,
 * and a confirm menu shown over the options menu. Each test builds a screen and drives it with
 * taps through MenuFixture or with keyPressed. It then checks what the screen sent out: a started
 * intent, listener ids, option flags, or the screen set on GameHost.transition.
 * MenuFixture.install runs before each test, and the GameApp it returns is kept as the host.
 */
package app.menu;

import static app.game.MenuFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.game.GameApp;
import app.game.MenuFixture;
import app.game.OptionsMenu;
import java.util.ArrayList;
import java.util.List;
import mojo.GameHost;
import mojo.Platform;
import net.hexage.reaper.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ui.widget.FocusContainer;
import ui.widget.Panel;

@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {
    /**
     * Host from MenuFixture.install; the confirm-menu test sets its activity to the menu before
     * each key press.
     */
    private GameApp host;

    @Before
    public void theme() {
        host = MenuFixture.install();
    }

    @Test
    public void aboutLinkOpensItsUrlAndADirectionKeyTurnsOnKeyNavigation() {
        // The link opens through an intent started on Platform.activity, so a Robolectric activity
        // must be set before the tap for shadowOf to record it.
        Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
        // links shown (14) and focusable (3)
        Platform.flags = 1 << 14 | 1 << 3;
        SettingsMenu about = new SettingsMenu();
        about.title = "Reaper";
        about.version = "1.0";
        about.credits = "Made by us";
        about.labels = new String[] {"Thanks", "Website"};
        about.links = new String[] {null, "https://example.org/"};
        about.linkFlags = new int[2];
        about.initRoot();
        Panel link = (Panel) about.focusList.elements[0];
        assertEquals(1 << 8 | 2, link.eventId);

        tap(about, link);
        Intent intent = shadowOf(Platform.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());

        // Focus is cleared and key navigation turned off so the key presses start from nothing
        // focused: key 7 leaves navigation off, while key 10 turns it on and focuses the first
        // focusable element, the link.
        about.rootPanel.setFocused(null);
        MenuScreen.useKeyNav = false;
        about.keyPressed(0, 7);
        assertFalse(MenuScreen.useKeyNav);
        about.keyPressed(0, 10);
        assertTrue(MenuScreen.useKeyNav);
        assertSame(link, about.rootPanel.focused);
    }

    @Test
    public void confirmDialogSendsOneForYesAndZeroForNo() {
        ConfirmDialog dialog = new ConfirmDialog(2, new String[] {"Start again?"});
        List<Integer> sent = new ArrayList<>();
        dialog.addListener((id, source, data) -> sent.add(id));
        dialog.initRoot();
        FocusContainer root = dialog.rootPanel;
        // the menu, then NO and YES as addExtras adds them
        tap(dialog, root.children[2]);
        tap(dialog, root.children[1]);
        assertEquals(List.of(1, 0), sent);
    }

    @Test
    public void confirmMenuYesClearsOption8AndCloses() {
        ConfirmMenu menu = new ConfirmMenu();
        menu.previous = OptionsMenu.INSTANCE;
        GameApp.optionFlags = 8 | 1;

        host.activity = menu;
        // Key 11 leaves optionFlags at 9 (8 | 1) and key 12 clears the 8 bit, leaving 1; both
        // bring OptionsMenu back in as the incoming screen.
        menu.keyPressed(0, 11);
        assertEquals(8 | 1, GameApp.optionFlags);
        assertSame(OptionsMenu.INSTANCE, GameHost.transition.incoming);

        host.activity = menu;
        // Cleared so the next assertion shows that key 12 itself sets the incoming screen, rather
        // than a value left by key 11.
        GameHost.transition.incoming = null;
        menu.keyPressed(0, 12);
        assertEquals(1, GameApp.optionFlags);
        assertSame(OptionsMenu.INSTANCE, GameHost.transition.incoming);
    }
}
