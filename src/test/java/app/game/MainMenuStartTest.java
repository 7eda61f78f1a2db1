/*
 * Follows the START item of the main menu on a first play. The tap must open the story screen, and
 * the chain of previous and parent links then runs from the gamepad help to the touch help to the
 * tutorial fight on the arena. The fight leads to the wilderness map, and the map leads back to
 * the mode menu. Table entries 14, 571 and 591 to 594 are filled before the menu is built.
 */
package app.game;

import static org.junit.Assert.assertSame;

import mojo.Activity;
import mojo.Datum;
import mojo.GameHost;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuStartTest extends WildernessFixture {

    @Test
    public void startOnTheFirstPlayShowsTheStoryThenTheControlsThenTheTutorialFight() {
        // a gamepad (feature 3) puts the controls help between the story and the fight
        Platform.flags = 1 << 3;
        Datum.table[571] = arena;
        IntroScreen story = new IntroScreen();
        Datum.table[14] = story;
        for (int i = 591; i <= 594; i++) {
            Datum.table[i] = new MenuButton();
        }
        MainMenuScreen2 menu = new MainMenuScreen2();
        menu.initRoot();
        app.activity = menu;
        MenuFixture.tap(menu, menu.contentPanel.children[0]);

        assertSame(story, GameHost.transition.incoming);
        // Each screen's previous or parent is the next one shown after it: the pad help, then the
        // touch help, then the fight.
        Activity pad = story.previous;
        assertSame(Datum.table[593], pad);
        assertSame(Datum.table[591], pad.parent);
        assertSame(GameScreen2.instance, pad.parent.parent);
        assertSame(arena, GameScreen2.world);
        // the fight leads to the wilderness, which leads back to the mode menu
        assertSame(map, GameScreen2.instance.parent);
        assertSame(MainMenuScreen.instance, map.previous);
    }
}
