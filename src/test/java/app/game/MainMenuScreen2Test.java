/*
 * Drives the menu screens by tapping their items and reading GameHost.transition.incoming to see
 * which screen a tap opens and whether its previous points back. Each test fills the Datum.table
 * entries, text tables and platform flags a screen reads, then builds that screen with initRoot.
 * Other tests cover the intro pages, the premium gate on the mode menu, the controls help image
 * and the promo code username prompt. The rest cover a sign-out after the game centre menu, label
 * caching and score list alignment.
 */
package app.game;

import static app.game.MenuFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.menu.ConfirmDialog;
import app.menu.ConfirmDialog2;
import app.menu.GameCenterMenu;
import app.menu.PromoCodeScreen;
import app.menu.SettingsMenu;
import app.menu.TextTable;
import app.signin.GoogleSignInHelper;
import app.util2.TextBuilder;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import mojo.Datum;
import mojo.EventSource;
import mojo.GameHost;
import mojo.Platform;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.widget.Container;

@RunWith(RobolectricTestRunner.class)
public class MainMenuScreen2Test {
    private GameApp host;

    @Before
    public void theme() {
        // This runs before every test, so each test starts from a newly installed host.
        host = MenuFixture.install();
    }

    @Test
    public void optionsAndAboutOpenTheirScreens() {
        MenuFixture.newController();
        SettingsMenu about = new SettingsMenu();
        // The about item opens whatever SettingsMenu.current holds, which lets the test check the
        // result by identity.
        SettingsMenu.current = about;
        MainMenuScreen2 menu = new MainMenuScreen2();
        menu.initRoot();
        Container items = menu.contentPanel;
        // START, OPTIONS, PREMIUM, ABOUT
        assertEquals(4, items.childCount);

        // Each tap is made with the menu set as the host's activity.
        host.activity = menu;
        tap(menu, items.children[1]);
        assertSame(OptionsMenu.INSTANCE, GameHost.transition.incoming);
        assertSame(menu, OptionsMenu.INSTANCE.previous);
        host.activity = menu;
        tap(menu, items.children[3]);
        assertSame(about, GameHost.transition.incoming);
        assertSame(menu, about.previous);
    }

    @Test
    public void storyPagesTurnOnATapOrKey13AndTheLastClosesToTheNextScreen() {
        IntroScreen intro = new IntroScreen();
        IntroScreen.titleFont = UiTheme.baseFont.createRenderer();
        intro.pages = new String[] {"one", "two"};
        intro.previous = new SettingsMenu();
        host.activity = intro;
        int[] events = new int[1];
        intro.addListener((id, source, data) -> events[0]++);
        // From pageIndex -1, nextPage shows the first page.
        intro.pageIndex = -1;
        intro.nextPage();
        // openedAt decides when input is taken: at scaledHeight() - 29, key 13 leaves page 0, and
        // one lower a tap turns to page 1.
        intro.openedAt = GameHelpers.scaledHeight() - 29;
        intro.keyReleased(0, 13);
        assertEquals(0, intro.pageIndex);
        intro.openedAt -= 1;
        intro.pointerDown(10, 10);
        intro.pointerUp(10, 10);
        assertEquals(1, intro.pageIndex);
        // Turning pages fires no event; key 13 on the last page fires exactly one and transitions
        // back to previous.
        assertEquals(0, events[0]);
        intro.keyReleased(0, 13);
        assertEquals(1, events[0]);
        assertSame(intro.previous, GameHost.transition.incoming);
    }

    @Test
    public void theModeMenuOpensTheWildernessAndDarkHarvestOnlyFromTierThree() {
        MenuFixture.newController();
        // The premium prompt reads its text through TextTable, so a one-string table is installed
        // for it.
        TextTable.offsets = new int[11];
        TextTable.offsets[8] = 1 << 16;
        TextTable.strings = new String[] {"Dark Harvest is premium"};
        TextTable.loaded = new int[1];
        BattleScreen battle = BattleScreen.INSTANCE = new BattleScreen();
        MainMenuScreen menu = new MainMenuScreen();
        menu.initRoot();
        // WILDERNESS, DARK HARVEST, REPLAY TUTORIAL, GAMEPAD CONTROLS
        Container items = menu.contentPanel;

        host.activity = menu;
        tap(menu, items.children[0]);
        assertSame(GameController.instance, GameHost.transition.incoming);
        assertSame(menu, GameController.instance.previous);
        host.activity = menu;
        tap(menu, items.children[1]);
        ConfirmDialog prompt = (ConfirmDialog) GameHost.transition.incoming;
        assertEquals("PREMIUM ACCESS", prompt.title);
        assertSame(menu, prompt.previous);
        // Tier 3 unlocks Dark Harvest, so once the debounce has passed the same tap opens the
        // battle screen instead of the prompt.
        GameController.instance.setTier(3, false);
        // a press within 792 ticks of the last tap is ignored
        GameHost.inputCounter += 792;
        host.activity = menu;
        tap(menu, items.children[1]);
        assertSame(battle, GameHost.transition.incoming);
    }

    @Test
    public void theControlsHelpShowsItsPictureAndATapOrKey13ClosesBackToTheMenu() throws Exception {
        // the image decoder as Toolkit starts it (ImageLoader is package-private)
        Platform.context = RuntimeEnvironment.getApplication();
        Field loader = Platform.class.getField("imageLoader");
        Constructor<?> make = loader.getType().getDeclaredConstructor();
        make.setAccessible(true);
        loader.set(null, make.newInstance());
        Method init = loader.getType().getDeclaredMethod("nativeInit");
        init.setAccessible(true);
        init.invoke(null);
        // Table entries 591 and 593 hold the touch and gamepad help screens, and 1056 is the asset
        // the pad loads.
        MenuButton touch = new MenuButton(), pad = new MenuButton();
        Datum.table[591] = touch;
        Datum.table[593] = pad;
        pad.assetId = 1056;
        MainMenuScreen menu = new MainMenuScreen();
        menu.initRoot();
        host.activity = menu;
        tap(menu, menu.contentPanel.children[3]);

        assertSame(pad, GameHost.transition.incoming);
        // Activating the pad loads its image. Key 13 moves on to the touch help, deactivating
        // frees the image, and a tap on the touch help returns to the menu.
        pad.setActive(true);
        assertTrue(pad.image.width > 0);
        pad.keyPressed(0, 13);
        assertSame(touch, GameHost.transition.incoming);
        pad.setActive(false);
        assertNull(pad.image);
        touch.pointerDown(400, 240);
        touch.pointerUp(400, 240);
        assertSame(menu, GameHost.transition.incoming);
    }

    @Test
    public void thePromoCodeScreenAsksForTheUsernameInGameAndShowsTheNewOne() {
        // Entry 744 is filled with a TiledBackground whose atlas is the first cached frame, ready
        // for the screens built below.
        Datum.table[744] = new TiledBackground();
        ((TiledBackground) Datum.table[744]).atlas = mojo.Actor.imageSet.frameCache[0];
        // no native input dialog: the in-game prompt asks
        Platform.flags = 1 << 4;
        PromoCodeScreen promo = PromoCodeScreen.instance;
        MenuFixture.newController();
        Platform.context = RuntimeEnvironment.getApplication();
        TextTable.load();
        OptionsMenu options = OptionsMenu.INSTANCE;
        options.initRoot();
        host.activity = options;
        // MUSIC, SOUNDS, then PROMO CODE: its label and button
        tap(options, ((Container) ((Container) options.rootPanel.children[0]).children[2]).children[1]);
        assertSame(promo, GameHost.transition.incoming);
        promo.setActive(true);
        // With no username yet, the hint shows "-".
        assertEquals("-", promo.form.hint.text);

        host.activity = promo;
        // Tapping the field opens the in-game ConfirmDialog2 with the current hint as payload;
        // event 0 from its listener carries the entered name back into both the form text and the
        // hint.
        tap(promo, promo.form.inputField);
        ConfirmDialog2 prompt = (ConfirmDialog2) GameHost.transition.incoming;
        assertEquals("Username", prompt.message);
        assertEquals("-", prompt.payload);
        ((EventSource) prompt.listener).dispatchEvent(0, "bob");
        assertEquals("bob", promo.form.text);
        assertEquals("bob", promo.form.hint.text);
    }

    @Test
    public void aSignOutAfterTheGameCentreMenuWasShownAndLeftSwitchesNoScreen() {
        Datum.table[744] = new TiledBackground();
        ((TiledBackground) Datum.table[744]).atlas = mojo.Actor.imageSet.frameCache[0];
        GoogleSignInHelper helper = GoogleSignInHelper.instance = new GoogleSignInHelper();
        // one item: Favorite
        helper.flags = 1 << 1;
        GameCenterMenu centre = GameCenterMenu.instance;
        // as openMenu leaves it
        centre.previous = new MainMenuScreen2();
        // Showing and then hiding the menu leaves it inactive with previous still set, the state
        // in which a sign-out must not switch screens.
        centre.setActive(true);
        centre.setActive(false);
        host.activity = OptionsMenu.INSTANCE;
        // the helper's event 1: signed out
        helper.dispatchEvent(1, null);
        assertNull(GameHost.transition.incoming);
        // the shared menu as the other tests find it
        centre.previous = null;
    }

    @Test
    public void labelsPastSixteenStayCached() {
        // Forty labels are made, well past sixteen, and a second call with the same index and text
        // returns the same label object for each one.
        LabelledIcon[] cards = new LabelledIcon[40];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = GameHelpers.createNamedLabel(null, i, "label " + i, null);
        }
        for (int i = 0; i < cards.length; i++) {
            assertSame(cards[i].label, GameHelpers.createNamedLabel(null, i, "label " + i, null).label);
        }
    }

    @Test
    public void scoreListShiftsValuesWithoutPercentByItsWidth() {
        ScoreList list = new ScoreList(2);
        TextBuilder value = new TextBuilder();
        value.appendObject("75%");
        list.addRow("Hits", value, -1);
        value.length = 0;
        value.appendObject("120");
        list.addRow("Kills", value, -1);
        // A value ending in % keeps offset 0, and one without it gets the negative width of "%" so
        // the digits line up.
        assertEquals(0, list.offsets[0]);
        assertEquals(-UiTheme.hintFont.measureString("%"), list.offsets[1]);
    }
}
