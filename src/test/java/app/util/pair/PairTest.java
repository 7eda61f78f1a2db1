/*
 * Checks that Pair equality and hash follow both parts, nulls included and order mattering, and
 * that SynchronizedLazy runs its supplier only on the first getValue.
 */
package app.util.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PairTest {

    @Test
    public void pairsWithEqualPartsAreEqualAndHashAlike() {
        Pair pair = new Pair("a", null);

        assertEquals(new Pair("a", null), pair);
        assertEquals(new Pair("a", null).hashCode(), pair.hashCode());
        // With a null second part counting as 0, the hash works out to 31 times the hash of a.
        assertEquals(31 * "a".hashCode(), pair.hashCode());
        assertNotEquals(new Pair("a", "b"), pair);
        assertNotEquals(new Pair(null, "a"), pair);
    }

    @Test
    public void lazyValueIsComputedOnceAndOnlyWhenAsked() {
        AtomicInteger runs = new AtomicInteger();
        SynchronizedLazy lazy = new SynchronizedLazy(() -> "value" + runs.incrementAndGet());

        // Before the first getValue, toString gives a fixed message and the supplier has not run.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, runs.get());
        assertEquals("value1", lazy.getValue());
        assertEquals("value1", lazy.getValue());
        assertEquals("value1", lazy.toString());
    }
}
