/*
 * Checks two paths of BitStreamReader.readDatum: a new record is built through the reader's
 * factory, and a back-reference resolves through the reader's datums array. It also checks that
 * GameApp.createObject throws on an unknown type, with the type number in the message.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mojo.BitStreamReader;
import mojo.Datum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordReadTest {

    @Test
    public void readsInlineRecordsThroughTheFactoryAndReferencesFromTheTable() {
        GameApp app = new GameApp();
        UnitMover quest = new UnitMover();
        // 0x8052: a new record of type 82 read inline; its presence bit is set, then reference 0.
        // 0x0000: a back-reference to table entry 0.
        byte[] data = {(byte) 0x80, 82, 0, 0, 0, 0};
        BitStreamReader in = new BitStreamReader(data, 0, data.length);
        // bitWords supplies the presence bit the record reads, and datums holds entry 0, which
        // both references resolve to.
        in.bitWords = new int[] {1};
        in.datums = new Datum[] {quest};
        in.datumLibrary = new ItemTableDatum(1);

        BonusDatum activate = (BonusDatum) in.readDatum();
        assertEquals(82, activate.category);
        assertSame(quest, activate.mover);
        assertSame(quest, in.readDatum());

        try {
            // The factory has no type 200, so the call must throw before fail is reached.
            app.createObject(200);
            fail("unknown type");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("200"));
        }
    }
}
