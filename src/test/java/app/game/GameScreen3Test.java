/*
 * Checks the fade overlay that ends a fight, starting from the point where the fade-out has
 * finished. Its updates must pause the fight, enter and resume the owner once, and fade back in
 * over 15 more updates. A final update makes the owner the host's activity. Owner is a stub screen
 * that only counts onEnter, onResume and update calls.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.Activity;
import mojo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameScreen3Test {

    /** The screen a fight hands its results to. */
    static final class Owner extends BaseScreen {
        int entered, resumed, updated;
        @Override public void onEnter() { entered++; }
        @Override public void onResume() { resumed++; }
        @Override public void update() { updated++; }
        @Override public void layout(int a, int b, int c, boolean d, boolean e) {}
        @Override public void setup(Activity child) {}
        @Override public void onFocus(boolean focused) {}
        @Override public LevelProgress createScene() { return null; }
        @Override public void onMenu() {}
    }

    @Test
    public void fadeSwapsThePausedFightForItsOwner() {
        GameHost.instance = new GameApp();
        GameScreen2 fight = new GameScreen2();
        Owner owner = new Owner();
        GameScreen3 fade = fight.fadeOverlay;
        // As GameScreen2.finishLevel starts it, with the fade-out already run through.
        fade.bgColor = 0xFFFFFF;
        fade.parentScreen = fight;
        fade.nextScreenObj = owner;
        fade.mode = 1;
        fade.currentScreen = fight;
        fade.fadeDuration = GameHelpers.toScreenUnits(20);
        fade.fadeAlpha = fade.fadeDuration + 1;
        fade.transitionProgress = 0;
        fade.fadeStartAlpha = 255;
        GameHost.instance.activity = fade;
        GameHost.touchCounter = 264;

        // The first update does the swap at once: the fight is paused, mode goes to 2 and the
        // owner is entered and resumed, with the fade-in starting at alpha 238.
        fade.update();
        assertTrue(fight.paused);
        assertEquals(2, fade.mode);
        assertSame(owner, fade.currentScreen);
        assertEquals(1, owner.entered);
        assertEquals(1, owner.resumed);
        assertEquals(238, fade.fadeCurrentAlpha);

        // Every update during the fade-in also updates the owner, and after 15 of them the alpha
        // has reached 0.
        for (int i = 0; i < 15; i++) {
            fade.update();
        }
        assertEquals(15, owner.updated);
        assertEquals(0, fade.fadeCurrentAlpha);
        // One more update ends the fade (mode 0) and hands the activity to the owner without
        // entering it a second time.
        fade.update();
        assertEquals(0, fade.mode);
        assertSame(owner, GameHost.instance.activity);
        assertEquals(1, owner.entered);
    }
}
