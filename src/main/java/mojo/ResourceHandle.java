package mojo;

/**
 * A native resource kept in Platform.pendingReleases until its owner is collected, then released.
 */
public interface ResourceHandle {
    void release();
}
