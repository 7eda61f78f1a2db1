package net.hexage.reaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import app.game.BattleScreen;
import app.game.GameApp;
import app.game.GameController;
import app.game.MainMenuScreen2;
import app.game.OptionsMenu;
import app.util.AppUtil;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import mojo.Base;
import mojo.GameHost;
import mojo.GameLoop;
import mojo.GameSurfaceView;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import ui.widget.Container;
import ui.widget.ToggleWidget;
import ui.widget.Widget;

/**
 * The local save as the game joins it, behind the licence check: the game thread writes it when the
 * app goes to the background, loading stage 7 reads it back. Its own sandbox (instrumentedPackages
 * differs from BootTest's), as the engine's statics hold one start per sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.hexage.reaper")
public class SaveTest {

    /** Runs work on the game thread, as GameLoop.invokeLater does, and waits for it. */
    private static void onGameThread(Runnable work) throws Throwable {
        Throwable[] result = new Throwable[1];
        boolean[] done = new boolean[1];
        GameLoop.instance.invokeLater(new Base() {
            @Override public void run() {
                try {
                    work.run();
                } catch (Throwable t) {
                    result[0] = t;
                }
                done[0] = true;
            }
        });
        Start.await(() -> done[0]);
        if (result[0] != null) throw result[0];
        if (!done[0]) throw new AssertionError("the game thread did not run it");
    }

    /** The surface goes and comes back: the game thread pauses, saving what is dirty, and resumes. */
    private static void backgroundAndBack() throws Throwable {
        GameSurfaceView view = Platform.surfaceView;
        SurfaceHolder holder = view.getHolder();
        view.surfaceDestroyed(holder);
        Start.await(() -> !GameHost.instance.dirty);
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        onGameThread(() -> {});
    }

    /** What loading stage 7 makes of the save on disk. */
    private static void restart() {
        GameApp app = GameApp.instance2;
        app.loaded = false;
        app.loadStage = 7;
        app.advanceLoading();
    }

    private static int gold() {
        return AppUtil.getSlotValue(GameController.instance.playerState.dataPos);
    }

    private static Widget button(Container parent, int id) {
        for (int i = 0; i < parent.childCount; i++) {
            Widget w = parent.children[i];
            if (w instanceof ToggleWidget && w.eventId == id) return w;
            if (w instanceof Container && (w = button((Container) w, id)) != null) return w;
        }
        return null;
    }

    /** OPTIONS, a reset button, then the confirm dialog's OK key. */
    private static void reset(int id) throws Throwable {
        OptionsMenu options = OptionsMenu.INSTANCE;
        onGameThread(() -> GameHost.instance.attachActivity(options));
        Start.await(() -> GameHost.instance.activity == options);
        onGameThread(() -> button(options.rootPanel, id).onCommand(13));
        Start.await(() -> GameHost.instance.activity == options.resetDialog);
        onGameThread(() -> options.resetDialog.keyPressed(0, 13));
        Start.await(() -> GameHost.instance.activity == MainMenuScreen2.current);
    }

    @Test
    public void progressIsSavedOnPauseAndReadAtTheNextStartUnlessTamperedOrReset() throws Throwable {
        ActivityController<MainActivity> controller = Start.launch();
        Start.await(() -> MainMenuScreen2.current != null
                && GameHost.instance.activity == MainMenuScreen2.current);
        File save = controller.get().getFileStreamPath("1");
        // the settings file: a short count, then UTF key and value pairs; here the install id
        try (DataInputStream settings = new DataInputStream(
                new FileInputStream(controller.get().getFileStreamPath("settings")))) {
            assertEquals(1, settings.readShort());
            assertEquals("net.hexage.udid", settings.readUTF());
            assertEquals(Platform.deviceId, settings.readUTF());
        }
        BattleScreen battle = BattleScreen.INSTANCE;
        int[] fresh = new int[1];
        onGameThread(() -> {
            fresh[0] = gold();
            GameController.instance.playerState.addTime(500);
            GameController.instance.save();
            battle.level = 4;
            GameApp.musicVolume = 40;
        });
        backgroundAndBack();
        assertFalse(controller.get().getFileStreamPath("1.tmp").exists());
        byte[] saved = Files.readAllBytes(save.toPath());

        // sealed: 0xFACE, the length, the payload and its HMAC-SHA256 under the key, all XORed
        // with the key stream
        byte[] plain = saved.clone();
        AppUtil.xorWithRandomStream(1962359733, plain, 0, plain.length);
        int length = (plain[2] & 255) << 8 | plain[3] & 255;
        assertEquals(0xFACE, (plain[0] & 255) << 8 | plain[1] & 255);
        assertEquals(saved.length, length + 32);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("SECRET".getBytes("US-ASCII"), "HmacSHA256"));
        assertArrayEquals(mac.doFinal(Arrays.copyOf(plain, length)),
                Arrays.copyOfRange(plain, length, saved.length));

        // the next start brings the progress back
        onGameThread(() -> {
            battle.level = 0;
            restart();
            assertEquals(4, battle.level);
            assertEquals(fresh[0] + 500, gold());
            assertEquals(40, GameApp.musicVolume);
            // changed anywhere or cut short, a save is refused
            for (int i = 0; i < saved.length; i++) {
                byte[] tampered = saved.clone();
                tampered[i] ^= 0x10;
                assertNull(GameApp.saveData.unseal(tampered));
            }
            assertNull(GameApp.saveData.unseal(Arrays.copyOf(saved, saved.length - 1)));
        });
        // a tampered save: both modes start fresh
        saved[7] ^= 1;
        Files.write(save.toPath(), saved);
        onGameThread(() -> {
            restart();
            assertEquals(0, battle.level);
            assertEquals(fresh[0], gold());
        });
        saved[7] ^= 1;
        Files.write(save.toPath(), saved);
        onGameThread(SaveTest::restart);

        // RESET WILDERNESS, then RESET DARK HARVEST: that mode starts anew, and so it is saved
        reset(12);
        backgroundAndBack();
        onGameThread(() -> {
            restart();
            assertEquals(fresh[0], gold());
            assertEquals(4, battle.level);
        });
        reset(13);
        backgroundAndBack();
        onGameThread(() -> {
            restart();
            assertEquals(0, battle.level);
        });
        Start.destroy(controller);
    }
}
