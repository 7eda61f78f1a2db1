/*
 * Drives menu screens through GameLoop input, with MenuFixture supplying the app and taps. In the
 * first test, typed text goes to a ConfirmDialog2 prompt whose answer arrives through an
 * EventSource listener. In the second, key codes go to MainMenuScreen2: back finishes the Android
 * activity while the menu stays current, and arrows and enter walk to the options screen.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameApp;
import app.game.MainMenuScreen2;
import app.game.MenuFixture;
import app.game.OptionsMenu;
import app.menu.ConfirmDialog2;
import app.menu.MenuScreen;
import java.util.ArrayList;
import java.util.List;
import net.hexage.reaper.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

    @Test
    public void typedCharactersButNotEnterReachTheInGameTextPrompt() {
        GameApp host = MenuFixture.install();
        // the prompt UsernameField opens where no native input dialog is
        ConfirmDialog2 prompt = new ConfirmDialog2(0);
        // The prompt's starting text; typed characters are appended, ab plus c and de giving
        // abcde.
        prompt.payload = "ab";
        EventSource answer = new EventSource();
        List<Object> answers = new ArrayList<>();
        answer.addListener((id, source, data) -> answers.add(id + " " + data));
        prompt.listener = answer;
        prompt.initRoot();
        host.activity = prompt;
        GameLoop loop = new GameLoop();
        loop.application = host;

        // Single characters and strings both queue as text, and nothing reaches the prompt before
        // dispatchInput.
        loop.textEntry('c');
        loop.textEntry("de");
        // ENTER's character
        loop.textEntry('\n');
        loop.dispatchInput();
        // OK, the last of the root's children
        MenuFixture.tap(prompt, prompt.rootPanel.children[2]);
        // The listener gets event id 0 with the text as data, once for the one tap.
        assertEquals(List.of("0 abcde"), answers);
    }

    @Test
    public void backOnTheMainMenuLeavesTheAppAndRemoteKeysWalkTheMenu() {
        GameApp host = MenuFixture.install();
        MenuFixture.newController();
        Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
        // as SplashActivity hands over: no previous screen
        MainMenuScreen2 menu = new MainMenuScreen2();
        menu.initRoot();
        MenuScreen.useKeyNav = true;
        host.activity = menu;
        GameLoop loop = new GameLoop();
        loop.application = host;
        // BACK, then DPAD_DOWN, DPAD_DOWN, DPAD_UP and ENTER as GameSurfaceView.keyMap turns them
        for (int key : new int[] {2, 98, 98, 97, 106}) {
            // Each key is pressed, released and dispatched on its own, so it is handled before the
            // next one arrives.
            loop.keyPressed(1, key);
            loop.keyReleased(1, key);
            loop.dispatchInput();
            // With no previous screen, back finishes the Android activity and starts no
            // transition, so the menu stays current.
            if (key == 2) {
                assertTrue(Platform.activity.isFinishing());
                assertSame(menu, host.activity);
            }
        }
        // START, OPTIONS, PREMIUM, OPTIONS
        assertSame(OptionsMenu.INSTANCE, GameHost.transition.incoming);
    }
}
