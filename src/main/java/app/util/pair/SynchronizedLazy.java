/*
 * Computes a value on the first getValue call and caches it, using double-checked locking: an
 * unlocked read of a volatile field, then a recheck while synchronized on this object. After it
 * has run, the initializer reference is cleared.
 */
package app.util.pair;

import androidx.lifecycle.s;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {
    public s initializer;
    /**
     * Holds UninitializedValue.INSTANCE until computed; volatile so the unlocked read sees a fully
     * published value.
     */
    public volatile Object _value;
    public final Object lock;


    public SynchronizedLazy(s initializer) {
        this.initializer = initializer;
        this._value = UninitializedValue.INSTANCE;
        this.lock = this;
    }

    public final Object getValue() {
        Object value = this._value;
        UninitializedValue marker = UninitializedValue.INSTANCE;
        if (value != marker) {
            return value;
        }

        synchronized (this.lock) {
            // Checked again under the lock; the initializer runs at most once
            value = this._value;
            if (value == marker) {
                s fn = this.initializer;
                value = fn.b();
                this._value = value;
                this.initializer = null;
            }
            return value;
        }
    }

    @Override
    public final String toString() {
        // Reports the not-initialized message without triggering computation.
        return this._value != UninitializedValue.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
