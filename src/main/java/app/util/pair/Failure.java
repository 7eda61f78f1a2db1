/*
 * Holds a throwable as a serializable failure outcome; two Failures are equal when their
 * throwables are equal by Objects.equals, and the string form is Failure(...) around the
 * throwable's own.
 */
package app.util.pair;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents an unsuccessful outcome, holding its throwable.
 */
public final class Failure implements Serializable {

    public final Throwable exception;

    public Failure(Throwable cause) {
        this.exception = cause;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Failure && Objects.equals(this.exception, ((Failure) other).exception);
    }

    @Override
    public final int hashCode() {
        // A null throwable makes this throw NullPointerException, while equals handles null
        // through Objects.equals.
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.exception + ")";
    }
}
