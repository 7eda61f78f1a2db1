package mojo;

import static org.junit.Assert.assertEquals;

import app.game.GameApp;
import app.game.MenuFixture;
import app.menu.ConfirmDialog2;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

    @Test
    public void typedCharactersReachTheInGameTextPrompt() {
        GameApp host = MenuFixture.install();
        // the prompt UsernameField opens where no native input dialog is
        ConfirmDialog2 prompt = new ConfirmDialog2(0);
        prompt.payload = "ab";
        EventSource answer = new EventSource();
        List<Object> answers = new ArrayList<>();
        answer.addListener((id, source, data) -> answers.add(id + " " + data));
        prompt.listener = answer;
        prompt.initRoot();
        host.activity = prompt;
        GameLoop loop = new GameLoop();
        loop.application = host;

        loop.textEntry('c');
        loop.textEntry("de");
        loop.dispatchInput();
        // OK, the last of the root's children
        MenuFixture.tap(prompt, prompt.rootPanel.children[2]);
        assertEquals(List.of("0 abcde"), answers);
    }
}
