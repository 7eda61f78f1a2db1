/*
 * Drives GoogleSignInHelper under Robolectric through sign-in, achievement progress, score
 * submission, cloud saves and sign-out. setUp builds the achievement and leaderboard config from a
 * GameData record, installs a fresh helper as GoogleSignInHelper.instance, and logs each event the
 * helper posts. Work queued on the main looper runs only when the looper is idled, and posted game
 * events reach the listener only when frame dispatches them. So the tests call frame between
 * actions before checking the event list. signIn waits up to about five seconds for the sign-in to
 * finish on its own thread.
 */
package app.signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.game.GameApp;
import app.menu.GameCenterMenu;
import availability.DefaultAvailabilityChecker;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import mojo.BitStreamReader;
import mojo.GameHost;
import mojo.GameLoop;
import mojo.Platform;
import net.hexage.reaper.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Play Games through the local stand-in: sign-in, achievements, scores, cloud saves, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInHelperTest {
    private GoogleSignInHelper helper;
    private final ArrayList<Object> events = new ArrayList<>();
    /**
     * The last SignInEvent posted, kept so the save test can read the downloaded payload.
     */
    private SignInEvent download;

    /** The posted events reach their listeners, as after a frame of the game loop. */
    private void frame() throws Exception {
        // The main looper is idled first so work it queued has posted its events before they are
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        // dispatchPostEvents is not public, so it is reached by reflection and run on the shared
        // GameHost.gameLoop.
        Method post = GameLoop.class.getDeclaredMethod("dispatchPostEvents");
        post.setAccessible(true);
        post.invoke(GameHost.gameLoop);
    }

    @Before
    public void setUp() throws Exception {
        Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
        // A new loop for each test, so no events queued in one test are dispatched in the next.
        GameHost.gameLoop = new GameLoop();
        // GameData record: achievements 10 (goal 60, incremental) and 1 (goal 1); leaderboard 0
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout as written here: a count byte of achievements, then for each an id byte, a
        // goal int and a name; then a count byte of leaderboards, and for each an id byte and a
        // name.
        out.writeByte(2);
        out.writeByte(10);
        out.writeInt(60);
        out.writeUTF("achievement_10");
        out.writeByte(1);
        out.writeInt(1);
        out.writeUTF("achievement_1");
        out.writeByte(1);
        out.writeByte(0);
        out.writeUTF("leaderboard_0");
        new GameData().readDatum(new BitStreamReader(bytes.toByteArray(), 0, bytes.size()));
        // as Toolkit.startDeferred makes it
        helper = new GoogleSignInHelper();
        helper.flags = 157;
        GoogleSignInHelper.instance = helper;
        helper.addListener((id, source, data) -> {
            // Each event is logged as its id, or as id:kind for a SignInEvent and id:data for
            // other data, so the tests compare the whole sequence as one string.
            events.add(data != null ? id + ":" + (data instanceof SignInEvent ? ((SignInEvent) data).kind : data) : id);
            if (data instanceof SignInEvent) {
                download = (SignInEvent) data;
            }
        });
    }

    private void signIn() throws Exception {
        // State 0 lets the availability check pass; the first test sets 1, and sign-in then fails
        // with status 2.
        DefaultAvailabilityChecker.instance.state = 0;
        helper.run();
        shadowOf(Looper.getMainLooper()).idle();
        // the achievements load on their own thread, which ends the sign-in
        for (int i = 0; i < 500 && !helper.signedIn; i++) {
            Thread.sleep(10);
        }
        frame();
    }

    @Test
    public void signInFailsWithoutPlayServicesThenSignsInAndOut() throws Exception {
        DefaultAvailabilityChecker.instance.state = 1;
        helper.run();
        frame();
        assertEquals(2, helper.status);
        assertFalse(helper.isSignedIn());

        signIn();
        assertEquals(1, helper.status);
        assertTrue(helper.isSignedIn());
        assertEquals("local-player", helper.playerId);
        assertEquals("[2, 3]", events.toString());

        GameApp.instance = new GameApp();
        // Menu action 6 signs out: after a frame, the helper reports signed out with status 3, and
        // event 1 follows sign-in events 2 and 3.
        GameCenterMenu.instance.handleMenuAction(6);
        frame();
        assertFalse(helper.signedIn);
        assertEquals(3, helper.status);
        assertEquals("[2, 3, 1]", events.toString());
        // the stored account is gone too
        helper.signedIn = true;
        assertFalse(helper.isSignedIn());
    }

    @Test
    public void achievementProgressIncrementsOrUnlocksAndOnlyRises() throws Exception {
        signIn();
        j1.a_2 steps = (j1.a_2) helper.pendingProgress.get("achievement_10");
        j1.a_2 once = (j1.a_2) helper.pendingProgress.get("achievement_1");
        assertEquals(1, steps.h());
        assertEquals(0, once.h());

        // Progress only rises and stops at the goal: 30 sets 30 steps, a later 20 leaves 30, and
        // 75 caps at 60, unlocks the achievement and puts 100 in the config's percent.
        helper.updateAchievementProgress(10, 30);
        assertEquals(30, steps.steps);
        assertFalse(steps.unlocked);
        helper.updateAchievementProgress(10, 20);
        assertEquals(30, steps.steps);
        helper.updateAchievementProgress(10, 75);
        assertEquals(60, steps.steps);
        assertTrue(steps.unlocked);
        assertEquals(100, GoogleSignInHelper.config.achievements[0].percent);

        helper.updateAchievementProgress(1, 1);
        assertTrue(once.unlocked);
    }

    @Test
    public void aSingleGameCenterActionOpensAchievementsOrLeaderboardsAtOnce() throws Exception {
        signIn();
        ShadowActivity activity = shadowOf(Platform.activity);
        // With only flag bit 3 set, opening the menu starts the achievements screen directly; with
        // only bit 2, it starts the leaderboards screen.
        helper.flags = 1 << 3;
        GameCenterMenu.openMenu(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("games.SHOW_ACHIEVEMENTS", activity.getNextStartedActivityForResult().intent.getAction());
        helper.flags = 1 << 2;
        GameCenterMenu.openMenu(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("games.SHOW_LEADERBOARDS", activity.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aScoreIsSentOnlyWhenItBeatsTheBestSent() throws Exception {
        PendingRequest board = GoogleSignInHelper.config.leaderboards[0];
        // Before sign-in no score goes out, so the board's timestamp field, which these asserts
        // show holding the best score sent, stays 0.
        GameCenterMenu.submitScore(0, 500);
        assertEquals(0, board.timestamp);
        signIn();
        GameCenterMenu.submitScore(0, 500);
        // 400 is below the 500 already sent, so it is dropped; 620 beats it and replaces it.
        GameCenterMenu.submitScore(0, 400);
        assertEquals(500, board.timestamp);
        GameCenterMenu.submitScore(0, 620);
        assertEquals(620, board.timestamp);
    }

    @Test
    public void theSaveComesBackFromItsCloudSlotAndAMissingSlotEndsTheDownload() throws Exception {
        signIn();
        byte[] save = {1, 2, 3, 4, 5, 0, 0};
        // Only five of the seven bytes come back in the downloaded payload, which is read from the
        // last SignInEvent the listener kept.
        helper.saveSnapshot(save, 1, 5);
        frame();
        helper.submitScore(1);
        frame();
        helper.submitScore(2);
        frame();
        assertEquals("[3, 5:1, 4:2]", events.toString());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, download.payload);
    }
}
