/*
 * An actor that leaps at the target in GameScreen2.input along a ballistic arc. Each tick, update
 * moves it, refreshes sight and animation, then runs a state machine on behaviorState. State 0
 * patrols and launches into state 7, and tryEngage hops into state 6. State 7 ends in a landing
 * animation (state 8) or emitter frames (state 9), and both finish with resetAll.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import game.render.Region;
import mojo.BitStreamReader;
import mojo.Datum;

public final class Vehicle2 extends Actor {

	public static final Vehicle2 INSTANCE;

	static {
		INSTANCE = new Vehicle2();
	}

	public final Emitter motion = new Emitter();
	public short launchAngle;

	public short nearRange;
	public short farSpeed;
	public short nearSpeed;
	public Modifier trailer;
	public short soundId;
	public short stateIndex;
	public short jumpHeight2;

	public int lastActionTick;

	@Override
	public final void onActivate() {

		motion.start(this, movement, 0x10000);

		lastActionTick = 0;

		AnimatedMesh mesh = AnimatedMesh.instances[stateIndex];

		// For example, lastFrame 40 and firstFrame 20 give 8.
		jumpHeight2 = (short)(mesh.lastFrame - mesh.firstFrame - 12);

		super.onActivate();
	}

	@Override
	public final void update() {

		Emitter motion = this.motion;
		Animator animator = movement;

		Actor.lastFrameTime = GameScreen2.cycle;

		move();

		updateSight();

		animator.advance();

		switch (behaviorState) {

			case 0: {

				int dsq = GameScreen2.cycle;

				boolean shouldChargeRush = false;
				int vel = 0;
				int a = 0;

				// A launch needs turnSpeed cycles since the last action, a sighting at or after
				// this cycle, and hitStreak of at least stopDistance in screen units.
				if (dsq - lastActionTick >= turnSpeed && dsq - lastSeenTime <= 0
						&& hitStreak >= GameHelpers.toScreenUnits(stopDistance)) {

					// Aims speed pixels past the target along the facing direction: nearSpeed when
					// the target is within nearRange pixels, farSpeed otherwise.
					int speed = Math.abs(GameScreen2.input.x - x) >> 16 < nearRange ? nearSpeed : farSpeed;

					int myScreenX = x >> 16;
					int targetScreenX = GameScreen2.input.x >> 16;

					int targetDist = targetScreenX + speed * direction;
					targetDist = Math.abs(targetDist - myScreenX);
					int landing = findGroundY(targetDist);

					if (landing >= 0) {

						// Degrees become 16.16 radians, since the formula below passes a / 65536
						// to Math.sin; an angle of 45 gives 51472.
						a = launchAngle * 205888 / 180;

						// launch speed: sqrt(distance / sin(2 * angle))
						vel = (int)((float)Math.sqrt(65536 / 65536f * (Math.abs(landing - x) / 65536f)
								/ (float)Math.sin(a / 65536f * 2f)) * 65536f);

						if (vel != 0) {
							shouldChargeRush = true;
						}
					}
				}

				if (shouldChargeRush) {

					lastActionTick = GameScreen2.cycle;

					// The launch speed is split into a horizontal part along direction and a
					// vertical part whose sign is opposite to the sine.
					pendingVelocity = AppUtil.fixedMultiply(direction * vel, AppUtil.fixedCosine(a));
					verticalVelocity = AppUtil.fixedMultiply(-vel, AppUtil.fixedSin(a));
					behaviorState = 7;

					// Clearing bit 2 lets this jump deal one hit; state 7 sets the bit again on
					// contact.
					statusFlags &= ~2;

					animator.playFrom(soundId, 0);

					if (spawnSound != -1) {
						SoundEffect.playRandomVariant(spawnSound);
					}

				} else {

					if (!animator.isPlaying()) {
						animator.playRandom(idleFrames);
					}

					if (checkTimeStep()) {

						int halt = GameScreen2.cycle - lastSeenTime;

						// Patrol logic runs unless all three hold: the target was last seen more
						// than stunDuration cycles ago, the step check passes, and tryEngage
						// starts a hop.
						if (halt <= stunDuration || !GameEngine.isStepValid(jumpCount, chaseRange, lifeMultiplier)
								|| !tryEngage()) {

							// After this turn, the next launch waits at least 15 cycles. With
							// turnSpeed 60 and 50 cycles elapsed it waits 15; with 20 cycles
							// elapsed it waits 40.
							if (halt > 0 && GameEngine.isStepValid(jumpCount, jumpHeight, speedMultiplier)) {
								setDirection(-direction);
								int i = 15;
								i = Math.max(i, turnSpeed - (GameScreen2.cycle - lastActionTick));
								lastActionTick = GameScreen2.cycle - turnSpeed + i;
							} else {

								// Looks hitRadius plus 128 pixels ahead and turns around when the
								// ground there is shorter than that.
								int wallX = hitRadius;
								wallX += 128;

								// turn around when the ground ahead is too short
								if (GameScreen2.world.distanceToBoundary( x >> 16, direction * wallX) < wallX) {
									setDirection(-direction);

									int i = 15;
									i = Math.max(i, turnSpeed - (GameScreen2.cycle - lastActionTick));
									lastActionTick = GameScreen2.cycle - turnSpeed + i;
								} else if (collidesWithOther() && tryEngage()) {
									move();
								}
							}
						}
					}
				}

				tryPlaySound();

				break;
			}

			case 1:
				updateRespawn();
				break;

			case 2:
				updateDying();
				break;

			case 3:
				updateIdle();
				break;

			case 4:
				slowDown();
				break;

			case 6:
				if (y == 0) {
					resetAll();
				}

				tryPlaySound();

				break;

			case 7: {

				if ((statusFlags & 2) == 0 && Region.intersects( getShape(), GameScreen2.input.getShape()))
				{

					statusFlags |= 2;

					checkCollision(trailer);
				}

				int vel = verticalVelocity;
				int h = jumpHeight2;

				// h2 is the vertical change over jumpHeight2 cycles from speed vel under an
				// acceleration of 65536 per cycle squared. With h 8 and vel 0 it is 2097152, which
				// is 32 pixels; landing starts once y plus h2 reaches 0.
				int h2 = 65536 * h * h / 2 + vel * h;

				if (y + h2 >= 0) {

					if (motion.shouldTrigger()) {
						behaviorState = 9;
						motion.activateFrame();
					} else {
						behaviorState = 8;
						movement.playFrom(stateIndex, 1);
					}
				}

				tryPlaySound();

				break;
			}

			case 8:

				if ((statusFlags & 1) != 0) {

					pendingVelocity = 0;

				} else if ((statusFlags & 2) == 0
						&& Region.intersects( getShape(), GameScreen2.input.getShape())) {

					statusFlags |= 2;

					checkCollision(trailer);
				}

				if (!movement.isPlaying()) {

					resetAll();

					lastActionTick = GameScreen2.cycle;
				}

				break;

			case 9:

				// While the animation plays, the emitter tracks the input; afterwards it either
				// stops and resets, or starts its next frame.
				if (movement.isPlaying()) {
					motion.update(GameScreen2.input);
				} else if (!motion.shouldTrigger()) {

					motion.stop();
					resetAll();
				} else {
					motion.activateFrame();
				}

				tryPlaySound();
				break;

			case 5:
			default:
				break;
		}

		super.update();
	}

	/**
	 * Looks for a wall between maxHealth and twice hitRadius away, computes the speed needed to
	 * reach it at the same height at launchAngle, and starts a hop in state 6; returns false if
	 * either step fails.
	 */
	public final boolean tryEngage() {

		int minDist = this.maxHealth;
		int maxDist = hitRadius * 2;
		int spareDist = hitRadius / 2;

		int target = findWallX(minDist, maxDist, spareDist);
		if (target == -1) {
			return false;
		}

		int a = launchAngle;
		a = a * 205888 / 180;

		int vel = AppUtil.computeDistanceScale(x, y, target, y, a);
		if (vel == 0) {
			return false;
		}

		pendingVelocity = AppUtil.fixedMultiply(direction * vel, AppUtil.fixedCosine(a));
		verticalVelocity = AppUtil.fixedMultiply(-vel, AppUtil.fixedSin(a));

		behaviorState = 6;

		movement.playFrom(soundId, 0);

		return true;
	}

	@Override
	public final Datum copy() {
		return Datum.copyOf(INSTANCE, this);
	}

	@Override
	public final Datum newInstance() {
		return new Vehicle2();
	}

	@Override
	public final void reset() {
		lastActionTick = GameScreen2.cycle;
		resetAll();
	}

	@Override
	public final boolean isVisible() {
		return behaviorState != 7;
	}

	@Override
	public final void assign(Datum datum) {

		// lastActionTick and jumpHeight2 are not copied; reset and onActivate set them.
		Vehicle2 e = (Vehicle2)datum;

		motion.copyFrom(e.motion);
		launchAngle = e.launchAngle;
		nearRange = e.nearRange;
		farSpeed = e.farSpeed;
		nearSpeed = e.nearSpeed;
		trailer = e.trailer;
		soundId = e.soundId;
		stateIndex = e.stateIndex;

		copyFrom(e);
	}

	@Override
	public final void readDatum(BitStreamReader reader) {

		super.readDatum(reader);

		boolean b = reader.readBit();
		if (b) {
			motion.readFrames(reader);
		}

		// Fields are read in stream order, which differs from declaration order, and this order
		// must match the data's layout.
		nearRange = (short)reader.readShort();

		launchAngle = (short)reader.readShort();

		farSpeed = (short)reader.readShort();

		nearSpeed = (short)reader.readShort();

		this.trailer = new Modifier(0);
		this.trailer.readDatum(reader);

		soundId = (short)reader.readShort();

		stateIndex = (short)reader.readShort();

		deathFrame = (short)reader.readShort();

		hurtFrame = (short)reader.readShort();
	}
}
