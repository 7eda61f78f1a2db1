/*
 * A scene object that advances its own animator each update and checks the player's distance.
 * While the player is within range, the screen's dialog shows its LevelResultScreen, and the
 * dialog is cleared when the player leaves.
 */
package app.game;

import mojo.Datum;

public final class ProximityTrigger extends GameObject {
	public static final ProximityTrigger INSTANCE = new ProximityTrigger();
	public boolean nearby;
	public final Animator movement;
	public final LevelResultScreen indicator;

	public ProximityTrigger() {
		this.movement = new Animator();
		this.indicator = new LevelResultScreen();
	}

	@Override
	public final void assign(Datum other) {
		// Only the base GameObject fields are copied.
		this.copyFrom((ProximityTrigger) other);
	}

	@Override
	public final Datum newInstance() {
		return new ProximityTrigger();
	}

	@Override
	public final void draw() {
		Animator anim = this.movement;
		// The object is queued into bucket 2 only while it is on screen.
		if (GameScreen2.isOnScreen(anim)) {
			GameScreen2.addToBucket(anim, 2);
		}

	}

	@Override
	public final void update() {
		Animator anim = this.movement;
		anim.advance();
		GameEngine player = GameScreen2.input;
		// Positions are 16.16 fixed point
		int selfX = anim.posX >> 16;
		int selfY = anim.posY >> 16;
		int playerX = player.x >> 16;
		int deltaY = (player.y >> 16) - selfY;
		boolean near;
		// The range is a box under 64 units horizontally and under 128 units vertically. For
		// example, a player 63 units across and 100 units down counts as near.
		if (Math.abs(playerX - selfX) < 64 && Math.abs(deltaY) < 128) {
			near = true;
		} else {
			near = false;
		}

		// The dialog changes only when the state flips, so the indicator is reset once on each
		// entry and each exit.
		if (near != this.nearby) {
			this.nearby = near;
			LevelResultScreen indicator = this.indicator;
			indicator.reset();
			GameScreen2.instance.dialog = !near ? null : indicator;
		}

	}
}
