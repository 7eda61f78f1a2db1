/*
 * Scales the current amount by a percentage taken from the curve at rateId and shifts total by the
 * same change. The timer drops by 3, floored at zero. For example, a curve value of 150 turns
 * current 40 into 60 and total 100 into 120.
 */
package app.game;

import app.util2.ByteBuffer2;
import game.render.PiecewiseCurve;
import mojo.Base;
import mojo.Datum;

public final class ResourceGrowth extends Base {
	public int rateId;
	public int timer;
	public int total;
	public int current;
	public long accumulator;
	public ByteBuffer2 icon;

	public final void applyGrowth() {
		float factor = ((PiecewiseCurve) Datum.table[9]).interpolate(this.rateId) / 100.0F;
		int total = this.total;
		int current = this.current;
		int grown = Math.round((float) current * factor);
		this.total = total - current + grown;
		this.current = grown;
		this.timer = Math.max(this.timer - 3, 0);
	}
}
