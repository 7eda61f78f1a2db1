/*
 * An actor that plays its animation while its health lasts. Each advance drains health by the
 * touch counter, and once it reaches zero the actor spawns a moving background layer from its
 * sprite frame and emits hit particles. It then either switches to a follow-up animation or
 * removes itself, and plays a sound.
 */
package app.game;

import mojo.Datum;
import mojo.GameHost;

public final class DelayedMove extends Actor {
	public static final ItemRecord sharedPool = new ItemRecord();
	public static final DelayedMove INSTANCE = new DelayedMove();
	public int effectOffsetX;
	public int effectOffsetY;
	public short spriteFrame;
	public short nextAction;
	public int soundId;
	public final short[] frameSlots = new short[1];

	@Override
	public final Datum newInstance() {
		return new DelayedMove();
	}

	@Override
	public final void draw() {
		// Drawing only queues the shared animator into bucket 1.
		GameScreen2.addToBucket(this.movement, 1);
	}

	@Override
	public final void update() {
		int touchCounter = GameHost.touchCounter;
		Animator movement = this.movement;
		// When the step reports false, a random idle animation is started in its place.
		if (!movement.step(touchCounter)) {
			movement.playRandom(this.idleFrames);
		}

		// drawFrame only applies while the cycle is below nextEffectTime.
		drawFrame(this.effectId, this.effectOffset, this.nextEffectTime, this.effectOffsetX, this.effectOffsetY);
		computeBounds(movement);
	}

	@Override
	public final int advance(int speedScale, int velX, int velY, int angle, int weight) {
		// An exhausted object absorbs nothing and returns 0.
		if (this.health <= 0) {
			return 0;
		} else {
			// Health drops by the touch counter on each call. For example, health 5 with a counter
			// of 3 leaves 2, and the call returns weight unchanged.
			int remaining = this.health - GameHost.touchCounter;
			this.health = remaining;
			if (remaining <= 0) {
				this.setPosition(0, 0);
				// The layer is a copy of the template, so each one can be set up on its own.
				BackgroundLayer layer = (BackgroundLayer) BackgroundLayer.TEMPLATE.copy();
				short spriteId = this.spriteFrame;
				int x = this.x;
				int y = this.y;
				Animator movement = this.movement;
				int startX = movement.scaleX;
				int startY = movement.scaleY;
				layer.offsetX = x;
				layer.offsetY = y;
				// Horizontal speed scales with speedScale, and vertical speed is a fixed negative
				// value.
				layer.speedX = speedScale * 524288;
				layer.speedY = -917504;
				Animator renderer = layer.renderer;
				renderer.alpha = 4;
				renderer.setScale(startX, startY);
				renderer.setPosition(x, y);
				renderer.blendMode = 1;
				// The spawned layer takes the mover's scale and starts at the object's last
				// position.
				renderer.playFrom(spriteId, 1);
				GameScreen2.instance.addNode(layer);
				GameScreen2.input.spawnHitParticles(this);
				// With -1 as the end time, drawFrame's cycle test fails for any non-negative
				// cycle, so the effect scaling stops.
				this.nextEffectTime = -1;
				// A nextAction of -1 means there is no follow-up animation, so the node leaves the
				// screen.
				if (this.nextAction != -1) {
					movement.playFrom(this.nextAction, 0);
				} else {
					GameScreen2.instance.removeNode(this);
				}

				SoundEffect.playRandomVariant(this.soundId);
			}

			return weight;
		}
	}

	@Override
	public final void onEvent(int id) {
	}
}
