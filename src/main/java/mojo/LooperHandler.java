package mojo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the game loop thread's messages to its Toolkit.
 */
public final class LooperHandler extends Handler {
    private final Toolkit toolkit;

    public LooperHandler(Toolkit toolkit, Looper looper) {
        super(looper);
        this.toolkit = toolkit;
    }

    @Override
    public void handleMessage(Message message) {
        this.toolkit.handleLooperMessage(message);
    }
}
