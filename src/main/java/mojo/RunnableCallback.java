package mojo;

/**
 * Runs the Base handed to GameLoop.invokeLater when its event comes due.
 */
public final class RunnableCallback extends EventTarget {
    @Override
    public void dispatchEvent(int action, Object data) {
        ((Base) data).run();
    }
}
