package mojo;

/**
 * A plain event target that relays events posted to it (a dialog's result) to its listeners.
 */
public class EventSource extends EventTarget {
}
