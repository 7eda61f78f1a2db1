package net.hexage.reaper;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.util.AppUtil;

import java.util.function.BooleanSupplier;

import mojo.GameHost;
import mojo.GameSurfaceView;
import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs MainActivity under Robolectric through its lifecycle as Android would
 * and prints what happens. Not one of the tests: `mvn -q test -Dtest=Start` runs it, alone (the
 * engine's statics hold one start per process).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Waits (real time, 60 s at most) while the main thread's posted work runs. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 6000 && !done.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Create, start, resume, then a surface that gets its size: Toolkit.start() runs the game thread. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.create().start().resume().visible();
        System.out.println("MainActivity created");
        GameSurfaceView view = Platform.surfaceView;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        await(view.gameLoop::isStarted);
        if (!view.gameLoop.isStarted()) {
            throw new AssertionError("the game thread did not start");
        }
        System.out.println("game thread started on a " + view.getWidth() + "x" + view.getHeight()
                + " surface, first screen " + GameHost.instance.activity.getClass().getSimpleName());
        return controller;
    }

    /** Pause, the surface goes, stop, destroy: the game thread saves and ends. */
    static void destroy(ActivityController<MainActivity> controller) throws InterruptedException {
        controller.pause();
        Platform.surfaceView.surfaceDestroyed(Platform.surfaceView.getHolder());
        controller.stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("gameloop")) {
                thread.join(60000);
            }
        }
    }

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        await(() -> GameHost.frameCounter >= 60);
        System.out.println("licence check: " + (activity.isFinishing()
                ? "signing hash " + AppUtil.signatureHash + " does not match, MainActivity is finishing" : "passed"));
        long frames = GameHost.frameCounter, started = System.nanoTime();
        Thread.sleep(2000);
        System.out.printf("%d frames drawn, %.0f a second of wall time, screen %s%n", GameHost.frameCounter,
                (GameHost.frameCounter - frames) / ((System.nanoTime() - started) / 1e9),
                GameHost.instance.activity.getClass().getSimpleName());
        destroy(controller);
        System.out.println("MainActivity destroyed, game thread ended");
    }
}
