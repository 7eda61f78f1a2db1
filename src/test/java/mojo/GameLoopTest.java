/*
 * Drives GameLoop against a logging screen installed as the GameApp's activity. It checks the
 * order of work in a frame: invokeLater jobs, then the screen update, then events posted through
 * GameHost, then timed events whose due time the clock has reached. It also checks how touches,
 * mouse, gamepad and keys become pointer and key calls, and how back hands over through a
 * ScreenTransition. start writes the loop, a fresh transition and the clock step into GameHost's
 * statics, so each test needs it first.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import app.game.GameApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {

    /** A screen that logs what the engine hands it; Escape (96) is its back key. */
    static final class Probe extends Activity {
        /**
         * Records each callback in arrival order, so tests compare whole sequences.
         */
        final List<String> log = new ArrayList<>();
        @Override public void update() { log.add("update"); }
        @Override public void onEnter() { log.add("enter"); }
        @Override public void onExit() { log.add("exit"); }
        @Override public void onPointerDown(int x, int y) { log.add("down " + x + "," + y); }
        @Override public void onPointerMove(int x, int y) { log.add("move " + x + "," + y); }
        @Override public void onPointerUp(int x, int y) { log.add("up " + x + "," + y); }
        @Override public int translateKey(int key) { return key == 96 ? 2 : key; }
        @Override public void keyPressed(int modifiers, int key) { log.add("key " + modifiers + "," + key); }
    }

    private GameApp app;
    private GameLoop loop;
    private Probe screen;

    @Before
    public void start() {
        app = new GameApp();
        loop = new GameLoop();
        loop.application = app;
        GameHost.gameLoop = loop;
        GameHost.transition = new ScreenTransition();
        // Each frame advances the game clock 1000 units, so events due at 1000 and 2000 fire on
        // the first and second frames.
        GameHost.touchCounter = 1000;
        screen = new Probe();
        app.activity = screen;
        screen.setActive(true);
        // Activating the screen may already reach its callbacks, so the log is emptied to leave
        // only what each test's own steps cause.
        screen.log.clear();
    }

    @Test
    public void queuedEventsRunByDueFrameAndPostedOnesInPostingOrder() {
        EventSource source = new EventSource();
        EventListener remover = new EventListener() {
            @Override public void handleEvent(int id, Object from, Object data) {
                screen.log.add("removed " + data);
            }
        };
        // On p1 this listener removes remover and posts p3. remover still logs p1 but not p2, so a
        // removal takes effect after the event in progress. p3, posted mid-dispatch, waits for the
        // next frame.
        source.addListener((id, from, data) -> {
            screen.log.add(id + " " + data);
            if ("p1".equals(data)) {
                source.removeListener(remover);
                GameHost.postEvent(source, 7, "p3");
            }
        });
        source.addListener(remover);
        // Queued out of order on purpose: b, due at 1000, must run before c, due at 2000.
        loop.preFrameEvent(2000, source, 3, "c");
        loop.preFrameEvent(1000, source, 2, "b");
        // Runs at the start of the next frame, before the update.
        loop.invokeLater(new Base() {
            @Override public void run() { screen.log.add("run"); }
        });
        GameHost.postEvent(source, 5, "p1");
        GameHost.postEvent(source, 6, "p2");
        // more than the heap's first 16 slots, queued out of order
        List<Integer> due = new ArrayList<>();
        EventSource timer = new EventSource();
        timer.addListener((id, from, data) -> due.add((Integer) data));
        for (int i = 0; i < 20; i++) {
            // Because 7 and 20 share no factor, i * 7 % 20 visits 0 to 19 once each in scrambled
            // order (i = 1 gives 350, i = 3 gives 50). Each event carries its own due time as
            // data.
            loop.preFrameEvent(i * 7 % 20 * 50, timer, 0, i * 7 % 20 * 50);
        }
        for (int frame = 0; frame < 3; frame++) {
            loop.nextFrame(0);
        }
        // All twenty are due by 950, within the first frame's 1000, and come out sorted by time.
        for (int i = 0; i < 20; i++) {
            assertEquals(i * 50, (int) due.get(i));
        }
        // Frame one holds run, update, p1 and p2, then b. Frame two holds update, then p3 posted
        // during frame one, then c. Frame three is only the update.
        assertEquals(List.of("run", "update", "5 p1", "removed p1", "6 p2",
                "2 b", "update", "7 p3", "3 c", "update"), screen.log);
    }

    private void touch(GameSurfaceView view, int action, float x, float y) {
        // Builds an event with zero down time, event time and meta state; the view hands it to its
        // gameLoop.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchesBecomePointerCallsAndAQuickPressATap() {
        GameSurfaceView view = new GameSurfaceView(RuntimeEnvironment.getApplication());
        view.gameLoop = loop;
        // View coordinates are multiplied by these scales, so a touch at 5, 10 reaches the screen
        // as 10, 20.
        view.scaleX = 2;
        view.scaleY = 2;
        touch(view, MotionEvent.ACTION_DOWN, 5, 10);
        loop.nextFrame(0);
        touch(view, MotionEvent.ACTION_MOVE, 6, 11);
        loop.nextFrame(0);
        touch(view, MotionEvent.ACTION_UP, 6, 11);
        loop.nextFrame(0);
        touch(view, MotionEvent.ACTION_DOWN, 20, 30);
        touch(view, MotionEvent.ACTION_UP, 20, 30);
        // dispatchInput delivers queued input without a frame's update, so a down and up in the
        // same frame arrive in order with no update between them.
        loop.dispatchInput();
        assertEquals(List.of("down 10,20", "update", "move 12,22", "update", "up 12,22", "update",
                "down 40,60", "up 40,60"), screen.log);
    }

    @Test
    public void aShiftDragMovesAndTheFourthPadKeepsItsButtons() {
        // While the button bits stay set, the first report gives a pointer down and the next a
        // move to the new position.
        loop.mouseChanged(3, 4, 1 | 256);
        loop.dispatchInput();
        loop.mouseChanged(8, 9, 1 | 256);
        loop.dispatchInput();
        // The fourth pad's bit 5 reaches the screen as key 5 with modifiers 8, and its button mask
        // is kept in counters[11].
        loop.gamepadChanged(3, 1 << 5);
        loop.dispatchInput();
        assertEquals(List.of("down 3,4", "move 8,9", "key 8,5"), screen.log);
        assertEquals(1 << 5, app.counters[11]);
    }

    @Test
    public void backKeyFadesToThePreviousScreen() {
        Probe home = new Probe();
        screen.previous = home;
        // The press of 65 goes straight to keyPressed. The release of 96, which the probe
        // translates to 2, is what starts the fade.
        loop.keyPressed(6, 65);
        loop.keyReleased(6, 96);
        loop.dispatchInput();
        ScreenTransition fade = GameHost.transition;
        // The transition becomes the current activity, with home as the screen it fades to.
        assertSame(fade, app.activity);
        assertSame(home, fade.incoming);
        // the fade's frames without painting (no GL program here)
        for (int frame = 0; frame < 20 && app.activity != home; frame++) {
            app.activity.updateFrame();
            // Only updateFrame runs here, so the clock is stepped by hand as a frame would step
            // it; the fade is over within 20 frames.
            GameHost.inputCounter += GameHost.touchCounter;
        }
        assertSame(home, app.activity);
        // The old screen got exit and home got enter, and from then on home takes pointer input
        // directly.
        assertEquals(List.of("key 6,65", "exit"), screen.log);
        assertEquals("enter", home.log.get(0));
        home.pointerDown(1, 2);
        assertEquals("down 1,2", home.log.get(home.log.size() - 1));
    }
}
