/*
 * An enemy actor that moves toward a stand-off point beside the player (GameScreen2.input) and
 * attacks through its steering Emitter once the player is in strike range. Each update() first
 * calls move(), which eases x and y toward targetX3/targetY within per-frame limits and the world
 * bounds. It then acts on behaviorState: 0 patrols and looks for the player, 6 walks to a patrol
 * point, 7 approaches a locked spot and 8 attacks; the other listed states pass to inherited
 * handlers. lockTarget() and probeX() choose the stand-off spot, and inStrikeRange() gates
 * attacks. Positions are 16.16 fixed point; ranges and sight values are whole pixels.
 */
package app.game;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

public final class ChaserActor extends Actor {
  public static final ChaserActor template = new ChaserActor();

  public int speedMax;
  public int speedBase;
  public short maxRange;
  public short minRange;
  public Emitter steering;
  public int lift;
  public int lastSpeed;
  public int launchPower;
  public int targetX3;
  public int targetY;

  @Override
  public final void clearState() {
    // Starts in the approach state when a stand-off spot can be locked right away, otherwise in
    // the patrol state.
    if (lockTarget())
      behaviorState = 7;
    else
      behaviorState = 0;
  }

  @Override
  public final void reset() {
    // Rewinds the steering emitter to phase 0 and backdates its start stamp by frameCount cycles
    // before all movement state is cleared.
    Emitter e = steering;
    e.phase = 0;
    e.elapsed = e.loops;
    e.startStamp = GameScreen2.cycle - e.frameCount;
    resetAll();
  }

  @Override
  public final void resetAll() {
    behaviorState = 0;
    pendingVelocity = 0;
    verticalVelocity = 0;
    jumpCount = 0;
    nextActionTime = GameScreen2.cycle;
    // Making the targets equal the current position means move() adds no seek motion until a new
    // target is chosen.
    targetX3 = x;
    targetY = y;
  }

  @Override
  public final void updateIdle() {
    // Waits while horizontal knockback velocity remains, then stuns if status bit 4 is set, or
    // else clears back to patrol.
    if (scrollX != 0)
      return;
    else if ((statusFlags & 4) != 0) {
      enterStun();
    } else
      resetAll();
  }

  @Override
  public final void move() {
    int dt = GameScreen2.speed;
    int maxSpeed = AppUtil.fixedMultiply(dt, this.maxSpeed);

    // Adding clampInt(-v, -max, max) decays each velocity toward zero by at most maxSpeed per
    // frame, e.g. scrollX 5 with max 2 becomes 3.
    scrollX +=
      AppUtil.clampInt(-scrollX, -maxSpeed, maxSpeed);
    verticalVelocity +=
      AppUtil.clampInt(-verticalVelocity, -maxSpeed, maxSpeed);

    // Seek steps are bounded per frame: horizontally by curveA either way, toward smaller y by
    // speedBase and toward larger y by speedMax.
    int maxSwing = AppUtil.fixedMultiply(dt, curveA);
    int accelUp = AppUtil.fixedMultiply(dt, speedBase);
    int accelDown = AppUtil.fixedMultiply(dt, speedMax);

    int seekX = AppUtil.clampInt(targetX3 - x, -maxSwing, maxSwing);
    int seekY =
      AppUtil.clampInt(targetY - y, -accelUp, accelDown);

    Board world = GameScreen2.world;
    // The new x stays within [0, GameScreen2.targetX], and the block value at the new column caps
    // the new y, with bottomY as the floor.
    int nx = AppUtil.clampInt(
        x + seekX + AppUtil.fixedMultiply(dt, scrollX), 0,
        GameScreen2.targetX);
    int topY = world.getBlockValue(nx >> 16);
    int ny = AppUtil.clampInt(
        y + seekY + AppUtil.fixedMultiply(dt, verticalVelocity),
        GameScreen2.bottomY, topY);

    // The deltas are taken before x and y are overwritten, so they hold this frame's actual
    // movement.
    pendingDeltaX = nx - x;
    pendingDeltaY = ny - y;
    x = nx;
    y = ny;
  }

  @Override
  public final void updateDying() {
    // Sets the target height launchPower pixels toward negative y before the inherited dying logic
    // runs.
    targetY = -launchPower << 16;
    super.updateDying();
  }

  public final boolean lockTarget() {
    GameEngine host = GameScreen2.input;
    int targetX = host.x;

    // Fails when the player is more than sightDistance pixels away horizontally.
    if (Math.abs((targetX - x) >> 16) > sightDistance)
      return false;

    // The sign bit of x - targetX yields -1 when the actor is left of the player and +1 otherwise,
    // so the actor's own side is tried first; e.g. x 10, target 20 gives -1.
    int approachDir = ((x - targetX) >> 31) * 2 + 1;
    int range = AppUtil.randomInRange(minRange, maxRange);
    int atkX;
    // While already approaching, the distance chosen before is reused so the goal does not jump
    // about each frame.
    if (behaviorState == 7)
      range = lastSpeed;
    atkX = probeX(approachDir, targetX, range);
    if (atkX == -1) {
      // Falls back to the player's other side when the preferred side leaves too little room.
      atkX = probeX(-approachDir, targetX, range);
      if (atkX == -1)
        return false;
    }
    // A lock that would not move the actor counts as failure, unless the actor is already
    // approaching.
    if (atkX != x || behaviorState == 7) {
      targetX3 = atkX;
      // Hovers lift pixels above the player's y, or above y 0 when the player is lower than that.
      targetY = Math.min(host.y, 0) - (lift << 16);
      lastSpeed = range;
      return true;
    }
    return false;
  }

  public final int probeX(int dir, int targetX, int range) {
    // The spot lies range pixels from the player in direction dir and is clamped to the world
    // width; (width - 1) << 16 is the last column.
    int result =
      AppUtil.clampInt(dir * (range << 16) + targetX, 0, GameScreen2.world.width - 1 << 16);
    int dist = Math.abs(result - targetX) >> 16;
    // Rejects a spot that clamping pulled within minRange of the player; e.g. a player at pixel 5
    // with dir -1 gives 0, only 5 pixels away.
    if (dist < minRange)
      return -1;
    return result;
  }

  public final boolean inStrikeRange() {
    GameEngine host = GameScreen2.input;
    int tx = (host.x) >> 16;
    int ty = (host.y) >> 16;
    int mx = this.x >> 16;
    int my = this.y >> 16;
    int d = Math.abs(tx - mx);
    int dy = Math.abs(ty - my);

    // True only when the horizontal pixel gap lies in [minRange, maxRange] and the vertical gap is
    // at most sightHeight.
    if (d >= minRange && d <= maxRange)
      return dy <= sightHeight;
    else
      return false;
  }

  @Override
  public final void assign(Datum src) {
    ChaserActor s = (ChaserActor) src;
    launchPower = s.launchPower;
    speedBase = s.speedBase;
    speedMax = s.speedMax;
    // Each copy gets its own Emitter, so the source's steering state is not shared; copyFrom then
    // fills the inherited fields.
    steering = new Emitter();
    steering.copyFrom(s.steering);
    minRange = s.minRange;
    maxRange = s.maxRange;
    copyFrom(s);
  }

  @Override
  public final Datum copy() {
    return Datum.copyOf(template, this);
  }

  @Override
  public final Datum newInstance() {
    return new ChaserActor();
  }

  @Override
  public final void onActivate() {
    steering.start(this, movement, curveD);
    // Rolls a hover height within 30 percent of launchPower for each activation.
    lift = AppUtil.randomWithinPercent(launchPower, 30);
    targetX3 = x;
    targetY = y;
    super.onActivate();
  }

  @Override
  public final void update() {
    lastFrameTime = GameScreen2.cycle;
    // Moving before the state logic means every check below sees this frame's position.
    move();
    updateSight();
    Animator a = movement;
    a.advance();
    switch (behaviorState) {
      default:
        break;
      case 0:
        if (!a.isPlaying())
          a.playRandom(idleFrames);

        seek: {
          // Attack or approach is considered only when the player was seen this very cycle and
          // hitStreak has reached stopDistance in screen units.
          if (GameScreen2.cycle - lastSeenTime == 0
              && hitStreak >= GameHelpers.toScreenUnits(stopDistance)) {
            if (inStrikeRange() && steering.shouldTrigger()) {
              turnToward(GameScreen2.input.x - this.x);
              behaviorState = 8;
              steering.activateFrame();
              break seek;
            }
            else if (lockTarget()) {
              behaviorState = 7;
              break seek;
            }
          }

          // With nothing to chase, patrol decisions are made only when checkTimeStep() allows one.
          if (checkTimeStep()) {
            if (GameEngine.isStepValid(jumpCount, chaseRange, lifeMultiplier)) {
              behaviorState = 6;
              // Picks a walk length within 15 percent of maxHealth and trims it to the free
              // distance in the facing direction.
              int yGap = AppUtil.randomWithinPercent(maxHealth, 15);
              int gapX = yGap * direction;
              gapX = GameScreen2.world.distanceToLeft(x >> 16, gapX);
              // If less than twice hitRadius is free, the actor reverses via setDirection and
              // keeps the untrimmed distance instead of the blocked one.
              if (gapX < hitRadius * 2)
                setDirection(-direction);
              else
                yGap = gapX;
              final int dirX = x;
              targetX3 =
                AppUtil.clampInt(dirX + (yGap << 16) * direction, 0, GameScreen2.targetX);
              targetY = y;
            }
            else {
              if (GameEngine.isStepValid(jumpCount, speedMultiplier, jumpHeight)) {
                setDirection(-direction);
              }
              else {
                // Otherwise it turns around when fewer than 128 pixels are free ahead.
                if (GameScreen2.world.distanceToLeft(x >> 16, direction
                    * 128) < 128) {
                  setDirection(-direction);
                }
              }
            }
          }
        }
        tryPlaySound();
        break;
      case 7:
        if (!a.isPlaying())
          a.playRandom(idleFrames);
        {
          // Eases the hover height toward its current goal above the player rather than snapping
          // to it.
          targetY = AppUtil.lerpFixed(targetY,
              Math.min(GameScreen2.input.y, 0) - (lift << 16), 0x800);
          turnToward(GameScreen2.input.x - this.x);

          // Arrival means being within curveA of targetX3; it then drops back to patrol if sight
          // is lost, attacks if in range and triggered, or relocks.
          if (Math.abs(targetX3 - this.x) <= curveA) {
            if (!inSight(sightDistance, sightDistance, sightHeight))
              resetAll();
            else if (inStrikeRange() && steering.shouldTrigger()) {
              behaviorState = 8;
              steering.activateFrame();
            }
            else if (!lockTarget()) {
              turnToward(GameScreen2.input.x - this.x);
              resetAll();
            }
          }
        }
        tryPlaySound();
        break;
      case 8:
        {
          targetY = AppUtil.lerpFixed(targetY,
              Math.min(GameScreen2.input.y, 0) - (lift << 16), 0x800);
          // While the attack clip plays, the emitter steers toward the player; the choices below
          // run once it ends.
          if (a.isPlaying()) {
            steering.update(GameScreen2.input);
          }
          else if (!inStrikeRange()) {
            steering.stop();
            resetAll();
          }
          else if (steering.shouldTrigger()) {
            steering.activateFrame();
          }
          else if (AppUtil.rollPercent(50)) {
            if (lockTarget()) {
              behaviorState = 7;
              a.playRandom(idleFrames);
            }
            else
              a.playRandom(idleFrames);
          }
          else
            a.playRandom(idleFrames);
        }
        tryPlaySound();
        break;
      case 2:
        updateDying();
        break;
      case 4:
        slowDown();
        break;
      case 3:
        updateIdle();
        break;
      case 6:
        if (!a.isPlaying())
          a.playRandom(idleFrames);

        // OR-ing the two differences is zero only when both are zero, so the walk ends only on
        // exact arrival.
        if ((((targetX3 - x) | (targetY - y))) == 0) {
          lift = AppUtil.randomWithinPercent(launchPower, 30);
          resetAll();
        }
        tryPlaySound();
        break;
      case 1:
        updateRespawn();
        break;
    }
    super.update();
  }

  @Override
  public final void readDatum(BitStreamReader in) {
    super.readDatum(in);
    launchPower = in.readShort();
    speedBase = in.readInt();
    // speedMax defaults to three times speedBase unless an explicit value follows.
    speedMax = speedBase * 3;
    if (in.readBit())
      speedMax = in.readInt();
    steering = new Emitter();
    steering.readFrames(in);
    maxRange = (short) in.readShort();
    // minRange defaults to half of maxRange, e.g. 100 gives 50.
    minRange = (short) (in.readBit() ? in.readShort() : maxRange / 2);
    deathFrame = (short) in.readShort();
    hurtFrame = (short) in.readShort();
  }

  @Override
  public final void applyPush(int direction) {
    GameEngine host = GameScreen2.input;
    // Aims at the hero's body height, 16.16 like every other targetY.
    targetY = Math.min(host.y, 0) - host.heightOffset;
    super.applyPush(direction);
  }
}
