package app.game;

import static app.game.MenuFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.menu.SettingsMenu;
import app.util.AppUtil;
import app.util2.TextBuilder;
import mojo.GameHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ui.widget.Container;

@RunWith(RobolectricTestRunner.class)
public class MainMenuScreen2Test {
    private GameApp host;

    @Before
    public void theme() {
        host = MenuFixture.install();
    }

    @Test
    public void optionsAndAboutOpenTheirScreens() {
        GameController.instance = new GameController();
        AppUtil.handleToSlot = new short[1];
        // a stored value is XORed with the key the other tests leave: the bare key reads as 0
        AppUtil.slotValues = new int[] { AppUtil.xorKey };
        SettingsMenu about = new SettingsMenu();
        SettingsMenu.current = about;
        MainMenuScreen2 menu = new MainMenuScreen2();
        menu.initRoot();
        Container items = menu.contentPanel;
        // START, OPTIONS, PREMIUM, ABOUT
        assertEquals(4, items.childCount);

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
        intro.pageIndex = -1;
        intro.nextPage();
        intro.openedAt = GameHelpers.scaledHeight() - 29;
        intro.keyReleased(0, 13);
        assertEquals(0, intro.pageIndex);
        intro.openedAt -= 1;
        intro.pointerDown(10, 10);
        intro.pointerUp(10, 10);
        assertEquals(1, intro.pageIndex);
        assertEquals(0, events[0]);
        intro.keyReleased(0, 13);
        assertEquals(1, events[0]);
        assertSame(intro.previous, GameHost.transition.incoming);
    }

    @Test
    public void labelsPastSixteenStayCached() {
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
        assertEquals(0, list.offsets[0]);
        assertEquals(-UiTheme.hintFont.measureString("%"), list.offsets[1]);
    }
}
