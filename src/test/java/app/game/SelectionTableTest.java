/*
 * Checks SelectionTable.fillSequence against a player from ShopScreenTest.newGame, using a table
 * read from a hand-built byte stream. The expected offers take one pick per category first, then
 * fill from the rest. Owned items are left out, and so are items the player's level or tier does
 * not reach.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import mojo.BitStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionTableTest {

    /**
     * The array starts filled with -1. Only the leading nonzero picks are sorted, so the
     * comparison ignores the shuffled order. For example, with 6 slots and three picks, out[0..3)
     * is sorted and the three trailing zeros stay put.
     */
    private static short[] offer(SelectionTable table, LevelProgress player, int slots) {
        short[] out = new short[slots];
        Arrays.fill(out, (short) -1);
        table.fillSequence(player, 0, out);
        // the picks are shuffled; what is left stays 0 at the end
        int picked = 0;
        while (picked < slots && out[picked] != 0) {
            picked++;
        }
        Arrays.sort(out, 0, picked);
        return out;
    }

    @Test
    public void aShopOffersOneUsefulItemPerCategoryThenFillsFromTheRest() throws Exception {
        LevelProgress player = ShopScreenTest.newGame();
        ShopScreenTest.item(303, 300, ItemTable.byId(301).parts);
        ShopScreenTest.item(304, 300, ItemTable.byId(301).parts);
        ShopScreenTest.item(305, 300);
        ItemTable.byId(302).hitH = 1;
        ItemTable.byId(304).hitW = 2;
        // {item, lowest level, highest level}: 201 and 801 are owned, 302 needs tier 1, 303 level
        // 5, 304 another tag; 305 adds nothing to the hero
        int[][] entries = {{201, 0, 10}, {202, 0, 10}, {301, 0, 10}, {302, 0, 10}, {303, 5, 10},
                {304, 0, 10}, {305, 0, 10}, {801, 0, 10}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each entry is an item id (short), its lowest and highest level (bytes), then the shorts
        // 2, 1 and 1, in the order readDatum consumes them here.
        out.writeShort(entries.length);
        for (int[] entry : entries) {
            out.writeShort(entry[0]);
            out.writeByte(entry[1]);
            out.writeByte(entry[2]);
            out.writeShort(2);
            out.writeShort(1);
            out.writeShort(1);
        }
        SelectionTable table = new SelectionTable();
        table.readDatum(new BitStreamReader(bytes.toByteArray(), 0, bytes.size()));

        // With only two slots, just the per-category picks 202 and 301 come back.
        assertArrayEquals(new short[] {202, 301}, offer(table, player, 2));
        // Six slots add 305 from the rest, and the three slots left unfilled read 0.
        assertArrayEquals(new short[] {202, 301, 305, 0, 0, 0}, offer(table, player, 6));
        // Raising the tier to 1 makes 302 eligible. The six-slot offer then holds 302, and 305 is
        // no longer in it.
        GameController.instance.setTier(1, false);
        assertArrayEquals(new short[] {202, 301, 302, 0, 0, 0}, offer(table, player, 6));
    }
}
