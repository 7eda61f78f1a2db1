/*
 * Drives an enemy through a behaviorState switch in update. In state 0 it idles and turns around
 * near world boundaries or on its time step. When canTurn succeeds it plays the chase animation in
 * state 7, and when that animation ends it moves to state 6. In state 6 it moves at curveA in its
 * facing direction and applies its collider at most once on touching the player. State 6 ends, and
 * the enemy resets, when turnRemaining runs out and canTurn fails. All timing compares
 * GameScreen2.cycle with lastTurnTime and lastSeenTime.
 */
package app.game;

import game.render.Region;
import mojo.BitStreamReader;
import mojo.Datum;

public final class Enemy extends Actor
{
	public static final Enemy PROTOTYPE;

	static
	{
		PROTOTYPE = new Enemy();
	}

	public short	velocity;
	public Modifier	collider;
	public short	idleAnimId,
					chaseAnimId,
					soundId;
	public int		lastTurnTime,
					turnRemaining;

	@Override
	public final void reset()
	{
		// Setting lastTurnTime restarts the turnSpeed cooldown that canTurn checks.
		this.lastTurnTime = GameScreen2.cycle;
		this.resetAll();
	}

	@Override
	public final boolean isBlocking()
	{
		return this.behaviorState == 6;
	}

	/**
	 * Returns true only when four things hold. The turnSpeed cooldown must have passed,
	 * lastSeenTime must not be older than this cycle, and hitStreak must reach the scaled
	 * stopDistance. Finally, findGroundY must find a point for the distance to a spot velocity
	 * units past the player in the facing direction. On success it stores the horizontal distance
	 * to that point in turnRemaining, which state 6 counts down.
	 */
	public final boolean canTurn()
	{
		final int cycle = GameScreen2.cycle;

		if ((cycle - this.lastTurnTime) < this.turnSpeed)
			return false;

		if ((cycle - this.lastSeenTime) > 0)
			return false;

		if (this.hitStreak < GameHelpers.toScreenUnits( this.stopDistance ))
			return false;

		final int targetX = GameScreen2.input.x;

		// velocity is shifted into the same units as x. For example, with velocity 3 and direction
		// -1 the offset is -196608, placing the spot 3 units on the other side of the player.
		final int offset = this.direction * (this.velocity << 16);
		final int nearX = offset + targetX;

		// The distance is shifted back to whole units for findGroundY. A negative result means no
		// point was found.
		final int minY = Math.abs( nearX - this.x ) >> 16;
		final int searchX = this.findGroundY( minY );
		if (searchX < 0)
			return false;

		this.turnRemaining = Math.abs( searchX - this.x );
		return true;
	}

	@Override
	public final void assign( final Datum source )
	{
		final Enemy other = (Enemy)source;
		// Copies the Enemy-only fields, then copyFrom copies the inherited state.
		this.velocity = other.velocity;
		this.collider = other.collider;
		this.idleAnimId = other.idleAnimId;
		this.chaseAnimId = other.chaseAnimId;
		this.soundId = other.soundId;
		this.copyFrom( other );
	}

	@Override
	public final Datum copy()
	{
		return Datum.copyOf( Enemy.PROTOTYPE, this );
	}

	@Override
	public final Datum newInstance()
	{
		return new Enemy();
	}

	@Override
	public final void onActivate()
	{
		this.lastTurnTime = 0;

		super.onActivate();
	}

	@Override
	public final void update()
	{
		// Publishes the current cycle to the static Actor.lastFrameTime before move and
		// updateSight run.
		Actor.lastFrameTime = GameScreen2.cycle;
		this.move();
		this.updateSight();

		final Animator movementController = this.movement;
		movementController.advance();

		switch (this.behaviorState)
		{
			case 0:
			{
				if (this.canTurn())
				{
					this.behaviorState = 7;

					movementController.playFrom( this.chaseAnimId, 1 );

					if (this.soundId != -1)
						SoundEffect.playRandomVariant( this.soundId );
				}
				else
				{
					if (!movementController.isPlaying())
						movementController.playRandom( this.idleFrames );

					if (this.checkTimeStep())
					{
						if ((GameScreen2.cycle - this.lastSeenTime) > 0 && GameEngine.isStepValid( this.jumpCount, this.jumpHeight, this.speedMultiplier ))
						{
							this.setDirection( -this.direction );

							// Pushes lastTurnTime so the next canTurn waits at least 15 cycles.
							// With turnSpeed 40 and 10 cycles since the last turn, cooldown is 30,
							// so 30 more cycles must pass. With 35 cycles since the last turn,
							// cooldown is 5 and is raised to 15.
							final int cooldown = this.turnSpeed - (GameScreen2.cycle - this.lastTurnTime);
							final int nextTurnPeriod = Math.max( 15, cooldown );
							this.lastTurnTime = (GameScreen2.cycle - this.turnSpeed) + nextTurnPeriod;
						}
						else
						{
							// Otherwise it probes hitRadius + 128 ahead in the facing direction
							// and reverses if the boundary is closer than that.
							final int offsetX = this.x >> 16;
							final int offsetY = this.direction * (this.hitRadius + 128);

							if (GameScreen2.world.distanceToBoundary( offsetX, offsetY ) < this.hitRadius + 128)
								this.setDirection( -this.direction );
						}
					}
				}

				this.tryPlaySound();
				break;
			}
			case 1:
			{
				this.updateRespawn();
				break;
			}
			case 2:
			{
				this.updateDying();
				break;
			}
			case 3:
			{
				this.updateIdle();
				break;
			}
			case 6:
			{
				// Each update subtracts curveA. The move continues while distance remains, or when
				// canTurn succeeds again after it runs out, since that refills turnRemaining.
				if ((this.turnRemaining -= this.curveA) <= 0 && !this.canTurn())
				{
					this.lastTurnTime = GameScreen2.cycle;

					this.resetAll();
				}
				else
				{
					// Flag bit 2 limits the collider hit to one per move. State 7 clears it before
					// state 6 begins.
					if ((this.statusFlags & 2) == 0)
					{
						final GameObject player = GameScreen2.input;

						if (Region.intersects( this.getShape(), player.getShape() ))
						{
							this.statusFlags |= 2;
							this.checkCollision( this.collider );
						}
					}
				}

				break;
			}
			case 7:
			{
				// Stays in state 7 until the chase animation has finished playing.
				if (movementController.isPlaying())
					break;

				this.behaviorState = 6;

				movementController.playFrom( this.idleAnimId, 0 );

				this.statusFlags &= ~2;

				this.pendingVelocity = this.direction * this.curveA;

				if (this.spawnSound != -1)
					SoundEffect.playRandomVariant( this.spawnSound );

				break;
			}
			case 4:
			{
				this.slowDown();
				break;
			}
		}

		super.update();
	}

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		super.readDatum( stream );

		// Field order must match the stream: base data, velocity, collider, two animation ids,
		// death and hurt frames, then an optional sound id.
		this.velocity = (short)stream.readShort();

		this.collider = new Modifier( 0 );
		this.collider.readDatum( stream );

		this.idleAnimId = (short)stream.readShort();
		this.chaseAnimId = (short)stream.readShort();
		this.deathFrame = (short)stream.readShort();
		this.hurtFrame = (short)stream.readShort();

		// -1 means no sound; update checks for it before playing.
		this.soundId = -1;
		if (stream.readBit())
			this.soundId = (short)stream.readShort();
	}
}
