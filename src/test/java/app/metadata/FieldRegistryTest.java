/*
 * Checks that FieldRegistry rejects duplicates: a second field with a taken name throws
 * IllegalArgumentException and leaves the first in fieldsByName, and a second cleaner for the same
 * key throws IllegalStateException.
 */
package app.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FieldRegistryTest {

    @Test
    public void refusesSecondFieldOfTheSameNameAndKeepsTheFirst() {
        MetadataField first = new MetadataField("test.title");
        FieldRegistry.registerField(first);
        try {
            FieldRegistry.registerField(new MetadataField("test.title"));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Duplicate field name registered: test.title", expected.getMessage());
        }
        assertSame(first, FieldRegistry.fieldsByName.get("test.title"));
    }

    @Test
    public void refusesSecondCleanerForTheSameKey() {
        try {
            // A cleaner for key sortedList must already be registered before this call, as the
            // expected message shows, so this registration is the duplicate.
            FieldRegistry.registerCleaner(SortedListField.pool);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("A cleaner for key sortedList has already been registered", expected.getMessage());
        }
    }
}
