package mojo;

/**
 * Keeps listeners; dispatchEvent hands an event to each as handleEvent(id, this, data).
 */
public abstract class EventTarget extends Base implements EventListener {
    private EventListener[] listeners;
    private int listenerCount;

    /**
     * A listener already kept is not added again.
     */
    public void addListener(EventListener listener) {
        for (int i = 0; i < this.listenerCount; i++) {
            if (this.listeners[i] == listener) {
                return;
            }
        }
        if (this.listeners == null) {
            this.listeners = new EventListener[4];
        } else if (this.listenerCount == this.listeners.length) {
            EventListener[] grown = new EventListener[this.listenerCount * 2];
            System.arraycopy(this.listeners, 0, grown, 0, this.listenerCount);
            this.listeners = grown;
        }
        this.listeners[this.listenerCount++] = listener;
    }

    public void removeListener(EventListener listener) {
        for (int i = 0; i < this.listenerCount; i++) {
            if (this.listeners[i] == listener) {
                System.arraycopy(this.listeners, i + 1, this.listeners, i, --this.listenerCount - i);
                this.listeners[this.listenerCount] = null;
                return;
            }
        }
    }

    public void removeAllListeners() {
        this.listeners = null;
        this.listenerCount = 0;
    }

    public boolean hasAnyListener() {
        return this.listenerCount != 0;
    }

    /**
     * A listener may add or remove listeners while it handles the event; the event goes to the
     * listeners there were when dispatch began.
     */
    public void dispatchEvent(int id, Object data) {
        int count = this.listenerCount;
        if (count == 0) {
            return;
        }
        EventListener[] current = this.listeners.clone();
        for (int i = 0; i < count; i++) {
            current[i].handleEvent(id, this, data);
        }
    }

    @Override
    public void handleEvent(int id, Object source, Object data) {
    }
}
