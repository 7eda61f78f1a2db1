package mojo;

/**
 * A named thread with a work loop: workStart, then runLoop, then workDestroy. States: 0 not
 * started, 1 running, 2 paused, 4 destroyed. The request methods may be called from any thread;
 * the loop thread calls running() to carry out a pending pause and to learn whether to go on.
 */
public abstract class Screen implements Runnable {
    private final EventLock lock = new EventLock();
    private int state;
    private boolean started;
    private Thread thread;

    public abstract void runLoop();

    public void workStart() {
    }

    public abstract void workPause();

    public abstract void workResume();

    public abstract void workDestroy();

    /**
     * Called on the requesting thread after the state changed from fromState to toState.
     */
    public void workTransition(int fromState, int toState) {
    }

    @Override
    public final void run() {
        this.workStart();
        this.runLoop();
        this.workDestroy();
    }

    public void requestStart(String name, int priority, boolean daemon) {
        this.thread = new Thread(this, name);
        this.thread.setPriority(priority);
        this.thread.setDaemon(daemon);
        this.setState(1);
        this.thread.start();
    }

    public void requestPause() {
        if (this.state == 1) {
            this.setState(2);
        }
    }

    public void requestResume() {
        if (this.state == 2) {
            this.setState(1);
        }
    }

    public void requestDestroy() {
        if (this.state != 4) {
            this.setState(4);
        }
    }

    private void setState(int newState) {
        this.lock.lock();
        int oldState = this.state;
        this.state = newState;
        this.lock.signalAll();
        this.lock.unlock();
        this.workTransition(oldState, newState);
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isRunning() {
        return this.state == 1 || this.state == 2;
    }

    public void notifyRunning() {
        this.lock.lock();
        this.started = true;
        this.lock.signalAll();
        this.lock.unlock();
    }

    public void waitStarted() {
        this.lock.lock();
        try {
            while (!this.started && this.state != 4) {
                this.lock.condition.awaitUninterruptibly();
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * On the loop thread: a pending pause runs workPause, waits for resume or destroy, then runs
     * workResume. False once destroy is requested.
     */
    public boolean running() {
        if (this.state == 2) {
            this.workPause();
            this.lock.lock();
            while (this.state == 2) {
                this.lock.condition.awaitUninterruptibly();
            }
            this.lock.unlock();
            if (this.state == 1) {
                this.workResume();
            }
        }
        return this.state == 1;
    }

    /**
     * Waits until periodNanos after startNanos; a request wakes it early.
     */
    public void sleepSync(long startNanos, long periodNanos) {
        long delay = startNanos + periodNanos - System.nanoTime();
        if (delay <= 0) {
            return;
        }
        this.lock.lock();
        try {
            if (this.state == 1) {
                this.lock.condition.awaitNanos(delay);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            this.lock.unlock();
        }
    }
}
