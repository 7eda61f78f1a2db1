package app.game;

import com.android.billingclient.api.GridBucket;

/**
 * The collision grid of GameScreen2: objects by size level (5 to 8) in layers, and per frame a
 * hash of cells (256 buckets of ListNodes) that yields the overlapping pairs in items.
 */
public final class EntityTable {
    /** Free ListNodes: b the first, c the last. */
    public static final GridBucket nodePool = new GridBucket();
    public int generation;
    public int size;
    public int stamp;
    public int minLevel = 8;
    public int maxLevel = 5;
    public final int[] counts = new int[9];
    public final GameObject[][] layers = new GameObject[9][];
    public final GridBucket[] buckets = new GridBucket[256];
    public GameObject[] items = new GameObject[64];

    public EntityTable() {
        for (int level = 5; level <= 8; level++) {
            layers[level] = new GameObject[16];
        }
    }

    /**
     * The bucket of cell (x, y) at level, emptied into nodePool when it still holds an older
     * generation's nodes.
     */
    public final GridBucket bucketFor(GridBucket[] buckets, int x, int y, int level) {
        int hash = ((x ^ y ^ level << 24) & Integer.MAX_VALUE) % buckets.length;
        GridBucket bucket = buckets[hash];
        if (bucket == null) {
            bucket = buckets[hash] = new GridBucket();
            bucket.generation = generation;
        } else if (bucket.generation != generation) {
            if (bucket.first != null) {
                if (nodePool.first == null) {
                    nodePool.first = bucket.first;
                } else {
                    ((ListNode) nodePool.last).next = (ListNode) bucket.first;
                }
                nodePool.last = bucket.last;
            }
            bucket.first = null;
            bucket.last = null;
            bucket.generation = generation;
        }
        return bucket;
    }

    /**
     * Appends a and every object of cell (x, y, level) in bucket as pairs to items. An object's
     * anchorX remembers the last object it was paired with (its anchorY), so two objects sharing
     * several cells pair once.
     */
    public final void collectPairs(GameObject a, GridBucket bucket, int x, int y, int level) {
        for (ListNode node = (ListNode) bucket.first; node != null; node = node.next) {
            GameObject b = node.data;
            if (node.hash != x || node.row != y || node.column != level || b.anchorX == a.anchorY) continue;
            b.anchorX = a.anchorY;
            if (size + 2 > items.length) {
                GameObject[] grown = new GameObject[items.length * 2];
                System.arraycopy(items, 0, grown, 0, size);
                items = grown;
            }
            items[size++] = a;
            items[size++] = b;
        }
    }
}
