package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

public final class SelectionTable extends Datum {

	/**
	 * Scratch shared by every table and both choose methods, so each call overwrites the last
	 * one's contents. fillSequence grows both to at least entries.length, with a minimum of 16.
	 */
	public static int[] scratchSums;
	public static int[] scratchIds;

	public WeightedEntry[] entries;
	public int availableMask;
	public short[] weights;

	/** Picks a random index from the cumulative weight sums. */
	public static int searchCumulative(int[] sums, int count, int total) {

		// Returns the first index whose running sum exceeds target. Sums 3, 8, 10 (weights 3, 5,
		// 2) map targets 0-2 to 0, 3-7 to 1 and 8-9 to 2. The sums must rise strictly and target
		// must stay below sums[count - 1], or the loop never ends or reads past count.
		int target = AppUtil.randomUpTo(total - 1);

		if (target < sums[0]) {
			return 0;
		}

		int lo = 0;
		int hi = count - 1;
		int mid = hi / 2;

		for (;;) {

			if (target < sums[mid]) {

				hi = mid;
			} else if (target < sums[mid + 1]) {

				return mid + 1;
			} else {

				lo = mid;
			}

			mid = (lo + hi) / 2;
		}
	}

	/** Picks a random item of the given category whose range covers the
	 *  profile's value, weighted by its interpolated weight; 0 if none. */
	public final int chooseEntry(LevelProgress profile, int tagMask, int category, boolean requireOwnedReq) {

		int value = AppUtil.getSlotValue(profile.mode);
		int tier = GameController.instance.getTier();

		// The scratch arrays must already hold entries.length slots. fillSequence sizes them
		// before calling here.
		int[] keys = scratchSums;
		int[] values = scratchIds;

		int count = 0;
		int totalWeight = 0;

		for (int i = 0; i < entries.length; i++) {

			WeightedEntry entry = entries[i];
			if (value < entry.rangeStart || value > entry.rangeEnd) {
				continue;
			}

			short itemId = entry.itemId;
			int tagIndex = ItemTable.indexOf(itemId);

			if (tagIndex != category) {
				continue;
			}

			ItemTable item = ItemTable.byId(itemId);

			// skip items above the current tier, without a matching tag, already recorded, or (when
			// requireOwnedReq is set) not usable yet
			if (item == null || item.hitH > tier || (item.hitW & tagMask) == 0 || profile.hasRecord(itemId)
					|| (requireOwnedReq && !app.game.ShopScreen.canUse(profile, itemId))) {
				continue;
			}

			// Zero weights are skipped, so no two cumulative sums are equal.
			int weight = entry.interpolate(weights, value);
			if (weight == 0) {
				continue;
			}

			totalWeight += weight;
			values[count] = itemId;
			keys[count] = totalWeight;
			count++;
		}

		if (count == 0) {
			return 0;
		}

		return values[searchCumulative(keys, count, totalWeight)];
	}

	/** Like chooseEntry, but accepts any category not in usedItemBits and
	 *  skips items already among the first filledCount filled slots. */
	public final int chooseNext(LevelProgress profile, int tagMask, int usedItemBits,
			short[] filledSlots, int filledCount, boolean requireOwnedReq) {

		int value = AppUtil.getSlotValue(profile.mode);
		int tier = GameController.instance.getTier();

		int supply = entries.length;
		int[] keys = scratchIds;
		// These are the same scratch arrays as chooseEntry, with the roles swapped. Both are
		// always resized together, so checking one is enough.
		if (keys == null || keys.length < supply) {

			supply = Math.max(supply, 16);
			scratchSums = new int[supply];
			scratchIds = new int[supply];
		}

		int[] values = scratchSums;
		keys = scratchIds;

		int count = 0;
		int totalWeight = 0;

		for (int i = 0; i < entries.length; i++) {

			WeightedEntry entry = entries[i];
			if (value < entry.rangeStart || value > entry.rangeEnd) {
				continue;
			}

			short itemId = entry.itemId;
			int tagIndex = ItemTable.indexOf(itemId);
			int itemBit = 1 << tagIndex;

			if ((usedItemBits & itemBit) != 0) {
				continue;
			}

			ItemTable item = ItemTable.byId(itemId);

			if (item == null || item.hitH > tier || (item.hitW & tagMask) == 0) {
				continue;
			}

			boolean alreadyChosen = false;

			// Leaves out items already in out[0..filledCount), so no slot repeats an earlier pick.
			for (int s = 0; s < filledCount && !alreadyChosen; s++) {
				if (filledSlots[s] == itemId) {
					alreadyChosen = true;
				}
			}

			if (alreadyChosen || profile.hasRecord(itemId)
					|| (requireOwnedReq && !app.game.ShopScreen.canUse(profile, itemId))) {
				continue;
			}

			int weight = entry.interpolate(weights, value);
			if (weight == 0) {
				continue;
			}

			totalWeight += weight;
			keys[count] = itemId;
			values[count] = totalWeight;
			count++;
		}

		if (count == 0) {
			return 0;
		}

		return keys[searchCumulative(values, count, totalWeight)];
	}

	/** Fills out with picked items: one per available category first, then
	 *  from any unused category, and shuffles the filled part. Slots that
	 *  could not be filled are left at 0. */
	public final void fillSequence(LevelProgress profile, int entryTag, short[] out) {

		int count = entries.length;
		int[] considered = scratchIds;
		if (considered == null || considered.length < count) {

			count = Math.max(count, 16);
			scratchSums = new int[count];
			scratchIds = new int[count];
		}

		int tagMask = 1 << entryTag;

		for (int i = 0; i < out.length; i++) {
			out[i] = 0;
		}

		int slot = 0;

		// one pick per category present in this table
		for (int cat = 0; cat < 8; cat++) {

			// Only categories 0-7 are visited. Higher availableMask bits are never used here.
			if ((availableMask & (1 << cat)) != 0) {

				// Prefer an item that passes ShopScreen.canUse, and fall back to any eligible item
				// of the category.
				int itemId = chooseEntry(profile, tagMask, cat, true);
				if (itemId == 0) {
					itemId = chooseEntry(profile, tagMask, cat, false);
				}

				if (itemId != 0) {
					out[slot++] = (short)itemId;
					if (slot == out.length) {
						break;
					}
				}
			}
		}

		// fill the remaining slots one at a time, each from a category not picked in this pass yet
		int usedItemBits = 0;

		// usedItemBits starts empty, so this pass may repeat a first-pass category but never one
		// it has picked itself.
		while (slot != out.length) {

			int itemId = chooseNext(profile, tagMask, usedItemBits, out, slot, true);

			if (itemId == 0) {
				itemId = chooseNext(profile, tagMask, usedItemBits, out, slot, false);
			}

			// Stop once nothing is eligible; the remaining slots stay 0.
			if (itemId == 0) {
				break;
			}

			usedItemBits |= 1 << ItemTable.indexOf(itemId);
			out[slot++] = (short)itemId;
		}

		// shuffle the filled portion
		for (int i = slot; i > 1; i--) {

			// Swaps position i - 1 with a random index in 0..i-1, working downward. Only the
			// filled slots move, so the zeros stay at the end.
			int swapWith = AppUtil.randomUpTo(i - 1);
			short tmp = out[i - 1];

			out[i - 1] = out[swapWith];
			out[swapWith] = tmp;
		}
	}

	@Override
	public final void readDatum(BitStreamReader reader) {

		int entryCount = reader.readShort();
		entries = new WeightedEntry[entryCount];

		// One pool serves all entries, sized for three weights per entry. The total of all len
		// values must not exceed entryCount * 3.
		short[] weights = new short[entryCount * 3];
		int weightCount = 0;

		for (int i = 0; i < entryCount; i++) {

			WeightedEntry entry = new WeightedEntry();

			entry.itemId = (short)reader.readShort();
			entry.rangeStart = (short)reader.readByte();
			entry.rangeEnd = (short)reader.readByte();

			int len = reader.readShort();
			reader.readShortsInto(weights, weightCount, len);

			// len must be below 256 and the offset below 2^24 to fit this packing.
			entry.packedRange = len << 24 | weightCount;
			weightCount += len;

			entries[i] = entry;
			availableMask |= 1 << ItemTable.indexOf(entry.itemId);
		}

		for (int i = 0; i < weightCount; i++) {
			// Chosen weights are 32 times the stored ones. Stored values must lie within
			// -1024..1023 to stay in a short.
			weights[i] *= 32;
		}
		this.weights = weights;
	}
}
