package app.game;

import app.util.AppUtil;

public final class WeightedEntry {

	public short itemId;
	public short rangeStart;
	public short rangeEnd;

	/** weight count in the top byte, offset into the weights array below it */
	public int packedRange;

	/** Interpolates this entry's weights at the given value. */
	public final int interpolate(short[] weights, int value) {

		int w = packedRange;
		int pos = w & 0xffffff;

		int range = rangeStart;
		range = rangeEnd - range;

		int x = value - rangeStart;
		// Values outside the range give the end weights.
		x = AppUtil.clampInt(x, 0, range);

		int sections = (w >> 24) & 0xff;
		sections--;

		x *= sections;

		// Range 10..20 with three weights at value 17 gives x = 14, index 1 and pct 4. rangeEnd
		// must exceed rangeStart, since range is a divisor.
		int startWeight = x / range;
		int nextWeight = Math.min(startWeight + 1, sections);

		int pct = x % range;

		startWeight += pos;
		nextWeight += pos;

		return AppUtil.lerpInt(weights[startWeight], weights[nextWeight], pct, range);
	}
}
