package mojo;

/**
 * Carries out a deferred GameLoop action (screen, display or configuration change).
 */
public final class ActionCallback extends EventTarget {
    @Override
    public void dispatchEvent(int action, Object data) {
        GameLoop.instance.runAction(action);
    }
}
