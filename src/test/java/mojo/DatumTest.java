/*
 * Checks the pooling of Datum. copy makes a new object configured like its source, and release
 * hands it to the prototype's pool even when it was copied from another copy. allocate and
 * Datum.copyOf take released objects back before making new ones.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import app.game.TimerNode;
import org.junit.Test;

public class DatumTest {

    @Test
    public void copiesAreConfiguredAndComeBackToThePrototypesPool() {
        TimerNode prototype = new TimerNode();
        prototype.timer = 90;
        prototype.scaleX2 = 3;
        prototype.setPosition(5, 7);
        // TimerNode.assign calls its own TransformSprite copyFrom: it must not recurse
        TimerNode first = (TimerNode) prototype.copy();
        TimerNode second = (TimerNode) first.copy();
        assertNotSame(prototype, first);
        assertNotSame(first, second);
        assertEquals(90, second.timer);
        assertEquals(3, second.scaleX2);
        assertEquals(7, second.posY);
        first.release();
        second.release();
        // The pool is last in, first out: second was released last, so it comes out first, first
        // comes next, and then the pool is empty and a new object is made.
        assertSame(second, prototype.allocate());
        assertSame(first, Datum.copyOf(prototype, prototype));
        assertNotSame(first, prototype.allocate());
    }
}
