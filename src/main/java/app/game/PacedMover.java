/*
 * Pushes a hero that touches it, at most once every interval cycles. On touch it compares the
 * current cycle with the last push, moves the hero along a direction derived from both x positions
 * using the frameData values, and spawns a popup effect at the hero.
 */
package app.game;

import app.util.AppUtil;
import mojo.Datum;

/** Pushes a touching hero away, at most once per interval. */
public final class PacedMover extends AnimatedSprite {
	// === entity ===

	public static final PacedMover PROTOTYPE = new PacedMover();

	// === data ===

	public int interval;
	public int lastTick;
	public final Modifier frameData = new Modifier(0);

	// === datum ===

	@Override
	public final Datum newInstance() {
		return new PacedMover();
	}

	// === collision ===

	@Override
	public final void onTouch(GameObject b_) {
		Hero hero = (Hero)b_;
		int now = GameScreen2.cycle;
		// With interval 30 and the last push at cycle 100, the next push can happen at cycle 130
		// or later.
		if (now - lastTick >= interval) {
			lastTick = now;
			int dir = GameEngine.directionOf(x, hero.x);
			hero.advance(dir, dir * frameData.scale, frameData.offset, frameData.duration, AppUtil.fixedMultiply(hero.awarenessDamage, frameData.power));
			PopupEffect.spawn(306, hero.x, hero.y - hero.heightOffset, AppUtil.randomUpTo(411776), 65536);
		}
	}
}
