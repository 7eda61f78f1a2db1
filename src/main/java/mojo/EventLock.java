package mojo;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition.
 */
public final class EventLock {
    private final ReentrantLock lock = new ReentrantLock();
    public final Condition condition = this.lock.newCondition();

    public void lock() {
        this.lock.lock();
    }

    public void unlock() {
        this.lock.unlock();
    }

    /**
     * Wakes every thread waiting on the condition; the caller holds the lock.
     */
    public void signalAll() {
        this.condition.signalAll();
    }
}
