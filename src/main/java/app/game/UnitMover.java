/*
 * Route and objective markers loaded as data. readDatum registers each record in the static pool
 * and in GameApp.objectCache under its hashed id. begin() marks every step pending and reveals its
 * entries, while setTarget() counts down a cooldown before tracking one entity. draw() renders the
 * route clip at each pending step in the moving state, or the drag clip at the target in the
 * tracking state.
 */
package app.game;

import app.util.AppUtil;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;

public final class UnitMover extends Datum {
  public static int poolCount;
  /**
   * Holds up to 0xFE movers, appended in read order.
   */
  public static final UnitMover[] pool = new UnitMover[UnitMover.NUM_MOVERS];

  static final int NUM_MOVERS = 0xFE;
  private static final int STATE_DISABLED = 0;
  private static final int STATE_COOLDOWN = 1;
  private static final int STATE_TRACKING = 2;
  private static final int STATE_MOVING = 3;
  private static final int PATH_ANIM_ID = 0x3DD;
  private static final int DRAG_ANIM_ID = 0x3DB;

  public byte priority;
  public boolean active;
  public EntryRecord[] steps;
  public String label;
  public SlotListData onStart;
  public SlotListData onComplete;
  public int counter;
  public int objectiveMask;
  public EntityDef target;
  public Animator routeA;
  public Animator routeB;
  public int state;
  public long hashKey;

  @Override
  public final void dispose() {
    state = STATE_DISABLED;
    target = null;
  }

  public final void begin() {
    target = null;
    state = STATE_MOVING;
    // One pending bit per step, e.g. 3 steps give 0b111.
    objectiveMask = (1 << steps.length) - 1;
    if (routeB == null)
      (routeB = new Animator()).playFrom(PATH_ANIM_ID, 0);
    GameController c = GameController.instance;
    int numSteps = steps.length;
    for (int i = 0; i < numSteps; i++)
      c.reveal(steps[i].entry);
  }

  public final void draw() {
    switch (state) {
      default:
        break;
      case STATE_MOVING: {
        GameController c = GameController.instance;
        int count = steps.length;
        for (int i = 0; i < count; i++) {
          EntityDef e = steps[i].entry;
          if (e != null && (objectiveMask & (1 << i)) != 0) {
            // Stamping the entity with the frame counter draws it at most once per frame, even
            // when several steps or movers share it.
            if (e.flags != GameHost.frameCounter) {
              e.flags = GameHost.frameCounter;
              routeB.setPosition(e.x << 16, e.y << 16);
              if (c.isOnScreen(routeB))
                routeB.onUpdate();
            }
          }
        }
        // The clip advances once per frame after all markers are drawn, so every marker shows the
        // same frame.
        routeB.advance();
        break;
      }
      case STATE_TRACKING: {
        EntityDef e = target;
        if (e != null) {
          if (e.flags != GameHost.frameCounter) {
            e.flags = GameHost.frameCounter;
            GameController c = GameController.instance;
            routeA.setPosition(e.x << 16, e.y << 16);
            if (c.isOnScreen(routeA)) {
              routeA.onUpdate();
              routeA.advance();
            }
          }
        }
        break;
      }
    }
  }

  public final boolean setTarget(EntityDef e) {
    // The counter starts at priority and floors at zero, so with priority 3 the first two calls
    // cool down and the third starts tracking.
    counter = (byte) Math.max(counter - 1, 0);
    if (counter > 0) {
      state = STATE_COOLDOWN;
      return false;
    }
    state = STATE_TRACKING;
    target = e;
    objectiveMask = 0;
    if (routeA == null) {
      (routeA = new Animator()).playFrom(DRAG_ANIM_ID, 0);
      Animator a = routeA;
      // Starts the drag clip at a random point within its duration.
      int time = AppUtil.randomUpTo(a.computeDuration());
      a.step(GameHelpers.toScreenUnits(time));
    }
    if (target != null)
      GameController.instance.reveal(target);
    return true;
  }

  @Override
  public final void readDatum(BitStreamReader in) {
    // Each read appends this record to the pool and caches it under the hash of its id.
    pool[poolCount++] = this;
    String id = in.readAscii();
    hashKey = AppUtil.hashString(id);
    GameApp.objectCache.put(hashKey, this);
    // Priority defaults to 1 when no value follows; active changes only when its flag bit is set.
    priority = 1;
    if (in.readBit())
      priority = (byte) in.readByte();
    if (in.readBit())
      active = in.readBoolean();
    onStart = (SlotListData) in.readDatumRef();
    onComplete = (SlotListData) in.readDatumRef();
    steps = new EntryRecord[in.readShort()];
    for (int i = 0; i < steps.length; i++)
      steps[i] = (EntryRecord) in.readDatumRef();
    label = Base.NLS(in.readAscii());
    counter = priority;
  }
}
