package mojo;

/**
 * A native resource kept in Platform.handles until its owner is collected, then released.
 */
public interface ResourceHandle {
    void release();
}
