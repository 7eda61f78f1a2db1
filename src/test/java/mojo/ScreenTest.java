/*
 * Runs the worker-thread life cycle of Screen with a subclass whose runLoop signals that it is up
 * and then waits a millisecond per pass while running. requestStart launches the thread and
 * waitStarted blocks until the thread is up. requestPause, requestResume and requestDestroy lead
 * the thread to call the matching work callback, and latches let the test wait for each. The exact
 * log shows each callback ran once, in request order.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ScreenTest {

    /** The audio engine's loop shape: notify, then run until destroyed, pausing on request. */
    static final class Loop extends Screen {
        /**
         * Written on the worker thread and read on the test thread, hence a concurrent list.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Each latch is counted down by its callback, so the test waits for that callback itself
         * rather than for a fixed time.
         */
        final CountDownLatch paused = new CountDownLatch(1);
        final CountDownLatch resumed = new CountDownLatch(1);
        final CountDownLatch destroyed = new CountDownLatch(1);

        @Override public void workStart() { log.add("start"); }
        @Override public void workPause() { log.add("pause"); paused.countDown(); }
        @Override public void workResume() { log.add("resume"); resumed.countDown(); }
        @Override public void workDestroy() { log.add("destroy"); destroyed.countDown(); }

        @Override
        public void runLoop() {
            // Signals that the loop is up before the first pass.
            notifyRunning();
            while (running()) {
                // Each pass waits one millisecond (1,000,000 ns) from the current time.
                sleepSync(System.nanoTime(), 1000000L);
            }
        }
    }

    @Test
    public void runsPausesResumesAndStopsOnRequest() throws InterruptedException {
        Loop loop = new Loop();
        loop.requestStart("test_loop", Thread.NORM_PRIORITY, true);
        loop.waitStarted();
        assertTrue(loop.isStarted());
        loop.requestPause();
        assertTrue(loop.paused.await(5, TimeUnit.SECONDS));
        // A paused loop still counts as running; only destroy ends it.
        assertTrue(loop.isRunning());
        loop.requestResume();
        assertTrue(loop.resumed.await(5, TimeUnit.SECONDS));
        loop.requestDestroy();
        assertTrue(loop.destroyed.await(5, TimeUnit.SECONDS));
        assertFalse(loop.isRunning());
        assertEquals(List.of("start", "pause", "resume", "destroy"), loop.log);
    }

    @Test
    public void destroyWhilePausedEndsWithoutResuming() throws InterruptedException {
        Loop loop = new Loop();
        loop.requestStart("test_loop", Thread.NORM_PRIORITY, true);
        loop.waitStarted();
        loop.requestPause();
        assertTrue(loop.paused.await(5, TimeUnit.SECONDS));
        loop.requestDestroy();
        assertTrue(loop.destroyed.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("start", "pause", "destroy"), loop.log);
    }
}
