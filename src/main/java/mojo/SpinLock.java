package mojo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lock for short sections, taken by spinning; not reentrant.
 */
public final class SpinLock {
    private final AtomicBoolean held = new AtomicBoolean();

    public void lock() {
        while (!this.held.compareAndSet(false, true)) {
            Thread.onSpinWait();
        }
    }

    public void unlock() {
        this.held.set(false);
    }
}
