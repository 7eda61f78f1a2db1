/*
 * Callback that receives an event's id, its source and its data.
 */
package mojo;

public interface EventListener {
    void handleEvent(int id, Object source, Object data);
}
