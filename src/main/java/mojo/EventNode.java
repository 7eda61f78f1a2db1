package mojo;

/**
 * One queued event for GameLoop: due frame, target, action and data. Free nodes are pooled
 * through poolNext.
 */
public final class EventNode {
    public static EventNode pool;

    public int action;
    public int frame;
    public Object data;
    public EventTarget target;
    public EventNode next;
    public EventNode postNext;
    public EventNode poolNext;
}
