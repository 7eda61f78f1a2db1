/*
 * Interface for objects whose resources must be released explicitly through dispose.
 */
package mojo;

public interface Disposable {
    void dispose();
}
