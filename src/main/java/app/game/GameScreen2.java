/*
 * Runs one level of a side-scrolling action game as a host activity. startLevel builds the tile
 * background and the placed objects, then either generates an enemy roster from weighted spawn
 * tables against a budget or restores one from a saved byte buffer. Each unpaused frame, update
 * advances a fixed-step clock, updates live objects oldest first, finds touching pairs through a
 * multi-level spatial hash and moves the camera after the hero. Live objects sit in a doubly
 * linked list between two sentinels, mirrored into a forward list through next, which addNode and
 * removeNode invalidate; the grid layers hold the same objects sorted by size class. Touch, key
 * and gamepad input feed the shared Hero, and render draws the parallax background, the objects
 * through six z buckets, then the HUD, dialog and pause overlay. finishLevel scores the run and
 * hands control to the results screen, through a fade when this screen is showing.
 */
package app.game;

import android.opengl.GLES20;

import app.util2.ByteBuffer2;
import app.util2.ObjectStack;
import app.util2.TextBuilder;
import game.render.BoundingBox;
import game.render.ColorState;
import game.render.PiecewiseCurve;
import game.render.Region;
import game.render.Transform2D;
import app.menu.ConfirmDialog2;
import app.mesh.AnimatedMesh;
import app.mesh.AnimationSet;
import app.mesh.TileMap;
import mojo.Activity;
import mojo.Assets;
import mojo.Base;
import mojo.Datum;
import mojo.Drawable;
import mojo.BitStreamReader;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.GeometryData;
import mojo.Platform;
import mojo.ScreenTransition;
import mojo.Sprites;
import mojo.TextureTarget;
import mojo.audio.AudioManager;
import game.assets.TextBlock;
import game.assets.TextLayout;
import app.util.AppUtil;
import ui.widget.Widget;

import net.hexage.reaper.MainActivity;

/**
 * Other methods reach the one working object through the static instance field, which readDatum
 * sets.
 */
public final class GameScreen2 extends Activity {
    /**
     * Set by readDatum. startLevel calls addNode and reads fallbackTables through this field, so
     * the datum has to be read before the first level starts.
     */
    public static GameScreen2 instance;
    /**
     * Viewport size in pixels. It stays zero until the first startLevel, which treats that zero as
     * its one-time setup flag; onSizeChanged refreshes it afterwards.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * GameHost.touchCounter summed since startLevel, advanced only by tick while unpaused; 264
     * units make one cycle.
     */
    public static int time;
    /**
     * Game step derived from time as 30 * time / 7920, which equals time / 264, so time 1056 is
     * cycle 4. addNode stamps it into sortKey.
     */
    public static int cycle;
    /**
     * Length of the last frame in cycles, as 16.16 fixed point: a frame of 264 time units gives
     * 65536 and a frame of 132 gives 32768.
     */
    public static int speed;
    /**
     * Raw time units of the last unpaused frame.
     */
    public static int frameTicks;
    /**
     * Camera top-left in 16.16 world units. update clamps X to 0..minCameraX and Y to
     * minCameraY..maxCameraY, then may add the zoom curve offset.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Upper clamp for cameraX: level width minus screen width, never below zero, in 16.16.
     */
    public static int minCameraX;
    public static int minCameraY;
    /**
     * Lowest camera position: here the bottom screen edge sits startY pixels below world y zero.
     * minCameraY lets the view rise 2048 pixels (134217728 in 16.16) above that.
     */
    public static int maxCameraY;
    /**
     * Level width in 16.16, set from world.levelWidth in startLevel right before resetCamera reads
     * it.
     */
    public static int targetX;
    public static int startY;
    /**
     * Set to -(screenHeight * 600 / 640) in 16.16 at each level start; a 480-pixel screen gives
     * -450 << 16.
     */
    public static int bottomY;
    /**
     * Mode 1 changes the music, the creature effect tables, the start phase and where finishLevel
     * returns to.
     */
    public static int gameMode;
    public static Board world;
    public static Hero input;
    public static ScoreHud overlay;
    public static BaseScreen view;
    /**
     * Heads of six singly linked lists chained through TransformSprite.parent. render empties
     * them, lets objects fill them during draw, then draws bucket 0 through 5.
     */
    public static final TransformSprite[] spriteBuckets = new TransformSprite[6];
    /**
     * Key table for translateKey, indexed by the low byte of a key code; zero means no mapping.
     * Filled once, in the first startLevel.
     */
    public static final byte[] typeTable = new byte[160];
    /**
     * Live objects in a forward list through next, oldest first, rebuilt on demand from the
     * sentinel list. Null marks it stale.
     */
    public GameObject nodeCache;
    /**
     * Spatial hash of collidable objects: one array layer per size class 5..8 with live counts,
     * plus buckets that update refills every frame.
     */
    public EntityTable grid;
    /**
     * Line heights of the hint and base fonts in 16.16, set once in startLevel.
     */
    public int weakWidth;
    public int blockedWidth;
    /**
     * Spawn table ids from the screen's datum. startLevel falls back to them when no table listed
     * on the board fits a lane's level.
     */
    public short[] fallbackTables;
    /**
     * 1 while playing, 2 once the level is over, and 0 while the quit dialog is up; during the
     * dialog the real value waits in savedState.
     */
    public int state;
    public int savedState;
    /**
     * When true, tick, update, handleTouches and most key handling do nothing.
     */
    public boolean paused;
    public ScaledBackground background;
    public TextBlock pauseText;
    public PiecewiseCurve zoomCurve;
    /**
     * update adds zoomCurve, measured from baseTime, while time is below limit; startLevel resets
     * limit to 0.
     */
    public int baseTime;
    public int limit;
    /**
     * Code (low 11 bits) of a key pressed while paused, or of key 1 or 2, waiting for its matching
     * release in keyReleased; -1 when there is none.
     */
    public int lastKey;
    /**
     * 2 while a press that began in the top-left 100x100 corner is held; handleTouches then
     * ignores touches until onPointerUp resets it.
     */
    public int touchState;
    /**
     * Panel painted over the HUD. triggerEvent opens one, and unpausing drops it when it is
     * focusable.
     */
    public LevelResultScreen dialog;
    // Drawn over the pause overlay: the tap zones on touch devices (GameController.enterCombat).
    public Widget pauseScreen;
    /**
     * Set by startLevel: -3 in mode 1, -5 when the growth record's rateId is at most 2, otherwise
     * -1.
     */
    public int startPhase;
    /**
     * Makes render darken the screen and show the PAUSED text; only pausing with forceOverlay sets
     * it.
     */
    public boolean showPauseOverlay;
    /**
     * Recomputed in configurationChanged; enables the touch zones in handleTouches and the
     * on-screen buttons in render.
     */
    public boolean touchControls;
    /**
     * Set together with state 2 when the last counted enemy is down; finishLevel needs both for a
     * victory.
     */
    public boolean completed;
    // The cycle at which a cleared level ends (update).
    public int clearTime;
    // Bits of the one-time hints already triggered (4: event 7, shown on the first weak hit).
    public int rowOffset;
    /**
     * Reused by finishLevel for the fade to the results screen.
     */
    public final GameScreen3 fadeOverlay = new GameScreen3();
    public final ConfirmDialog2 quitDialog = new ConfirmDialog2(1);
    /**
     * Sentinels of the live list: sentinelTail.parent is the newest object, and each parent link
     * leads one step older until sentinelHead.
     */
    public final GameObject sentinelHead = new GameObject();
    public final GameObject sentinelTail = new GameObject();
    /**
     * Label templates attached to fonts in the first startLevel; spawnLabel copies the one it is
     * given instead of changing it.
     */
    public final Particle labelZero = new Particle();
    public final Particle labelTwelve = new Particle();
    public final Particle labelBlocked = new Particle();
    public final Particle labelWeak = new Particle();
    public final Particle labelCritical = new Particle();

    /**
     * Pushes sprite onto the front of bucket z, so within a bucket the one added last is drawn
     * first. z must be 0..5, and the lists only hold during render.
     */
    public static void addToBucket(TransformSprite sprite, int z) {
        TransformSprite[] buckets = spriteBuckets;
        sprite.parent = buckets[z];
        buckets[z] = sprite;
    }

    /**
     * Recomputes the camera limits from targetX and the screen size and parks the camera at the
     * left edge and lowest position. For example, an 800-pixel screen and a 2000-pixel level give
     * minCameraX = 1200 << 16. Call it again whenever targetX or the screen size changes.
     */
    public static void resetCamera() {
        minCameraX = Math.max(0, (targetX >> 16) - screenWidth) << 16;
        int yMax = -(screenHeight - startY) << 16;
        maxCameraY = yMax;
        minCameraY = yMax - 134217728;
        cameraX = 0;
        cameraY = yMax;
    }

    /**
     * drawBounds fills the shared AnimatedMesh.boundsA, which is then tested against the viewport
     * rectangle at the camera's pixel position. The box must be read before any other drawBounds
     * call.
     */
    public static boolean isOnScreen(Animator o) {
        o.drawBounds();
        BoundingBox box = AnimatedMesh.boundsA;
        int x = cameraX >> 16;
        int y = cameraY >> 16;
        return box.intersects(x, y, GameHost.viewportWidth + x, GameHost.viewportHeight + y);
    }

    /**
     * Plays a random variant of sound id for an animator. It is skipped for id -1, once the level
     * is over (state 2), and when the animator is off screen.
     */
    public static void playEffect(Animator anim, int id) {
        if (id == -1) {
            return;
        }
        if (instance.state == 2) {
            return;
        }
        if (!isOnScreen(anim)) {
            return;
        }
        SoundEffect.playRandomVariant(id);
    }

    public final void releaseSprites() {
    }

    @Override
    public final void onEnter() {
        // A state of 0 means the quit dialog is closing, and the current music keeps playing.
        // Otherwise only mode 1 keeps it.
        if (state != 0 && gameMode != 1) {
            MusicPlayer.switchTo(745);
        }
        MainActivity mainActivity = Platform.activity;
        // Undo quitGame: restore the saved state and show the pause overlay again if the game is
        // still paused.
        if (state == 0) {
            state = savedState;
            showPauseOverlay = paused;
        }
    }

    /**
     * Turns raw touches into Hero input bits and returns true to consume the event. Touches are
     * ignored while paused or while a corner press is held.
     */
    @Override
    public final boolean handleTouches(int idCount, int fingerMask, int[] xsArray, int[] ysArray) {
        if (!paused && touchState != 2) {
            // Treated as one bit per touch id; only ids set in fingerMask count as pressed this
            // frame.
            int ids = idCount | fingerMask;
            // A lone touch in the top-left 100x100 corner is left to onPointerDown and
            // onPointerUp, which use it to quit.
            if (ids <= 1) {
                int x = xsArray[0];
                int y = ysArray[0];
                if (x < 100 && y < 100) {
                    return false;
                }
            }
            if (touchControls) {
                touchState = 0;
                Hero player = input;
                int inputFlags = 0;
                while (ids != 0) {
                    // Isolate and clear the lowest set bit: ids 0b0110 gives bit 0b0010 and idx 1.
                    int bit = ids & (-ids);
                    int idx = Integer.numberOfTrailingZeros(bit);
                    ids &= ~(bit);
                    int fX = Math.max(xsArray[idx], 0);
                    int fY = ysArray[idx];
                    // Touches from x 0 to player.lastLevel form the left zone. With lastStatTick
                    // 100, a pressed finger at x 60 sets 2048 and one at x 150 sets 4096.
                    if (fX >= 0 && fX <= player.lastLevel) {
                        if ((bit & fingerMask) != 0) {
                            // sign is -1 when fX is below lastStatTick and 0 otherwise, so it
                            // picks 2048 or 4096 without a branch.
                            int sign = fX - player.lastStatTick >> 31;
                            inputFlags |= ~sign & 4096 | sign & 2048;
                        }
                        continue;
                    }
                    // Touches right of the zone store their position packed as y << 16 | x, and
                    // they set bit 1 only while pressed. With several such touches, the highest id
                    // is stored last.
                    player.trackX = fY << 16 | fX;
                    if ((bit & fingerMask) != 0) {
                        inputFlags |= 1;
                    }
                }
                int pendingInputActions = time;
                // Only rising edges (bits set now but not in the last call) stamp the current
                // time. A new bit 1 also copies trackX into trackY as the press point.
                int touchDelta = player.lastHitFlags ^ inputFlags;
                if ((touchDelta & 2048) != 0 && (inputFlags & 2048) != 0) {
                    player.lastHitTick = pendingInputActions;
                }
                if ((touchDelta & 4096) != 0 && (inputFlags & 4096) != 0) {
                    player.lastHitY = pendingInputActions;
                }
                if ((touchDelta & 1) != 0 && (inputFlags & 1) != 0) {
                    player.lastHitX = pendingInputActions;
                    player.trackY = player.trackX;
                }
                player.lastHitFlags = inputFlags;
            }
            // The event is consumed whenever the screen is unpaused and no corner press is held,
            // even without touch controls.
            return true;
        }
        return false;
    }

    @Override
    public final void update() {
        // tick returns early itself while paused, so paused frames neither advance time nor reach
        // the steps below.
        tick();
        if (paused) {
            return;
        }
        // Objects added this cycle carry sortKey == cycle and wait until the next cycle. Removed
        // objects carry Integer.MAX_VALUE; if one is removed during this walk, its next link stays
        // intact, so it is skipped without breaking the walk.
        int frameTime = cycle;
        GameObject gameObject = nodeCache;
        // Rebuild: walking parent links from the newest object and prepending each one leaves the
        // forward list oldest first.
        if (gameObject == null) {
            GameObject head = sentinelHead;
            GameObject object3 = null;
            for (GameObject object4 = sentinelTail.parent; object4 != head; object4 = object4.parent) {
                object4.next = object3;
                object3 = object4;
            }
            nodeCache = gameObject = object3;
        }
        while (gameObject != null) {
            if (gameObject.sortKey < frameTime) {
                gameObject.update();
            }
            gameObject = gameObject.next;
        }
        // Broad phase. Bumping the generation marks every bucket from the previous frame as stale,
        // and size restarts the pair list.
        EntityTable grid = this.grid;
        grid.generation++;
        grid.size = 0;
        // Largest size class first, so when a smaller object probes coarser levels, the larger
        // objects are already filed there.
        for (int category2 = 8; category2 >= 5; category2--) {
            int n2 = grid.counts[category2];
            GameObject[] objectsOfCategory = grid.layers[category2];
            for (int index = 0; index < n2; index++) {
                GameObject a = objectsOfCategory[index];
                // Clears this frame's collectOverlaps marker.
                a.anchorX = -1;
                // The top byte of anchorY is the size class c, and cells at class c are 2^c units
                // wide. At class 5, a box from x 40 to 100 covers cells 1 to 3.
                int c2 = a.anchorY >> 24;
                int x1Pos = a.left >> c2;
                int y1Pos = a.top >> c2;
                int x2Pos = a.right >> c2;
                int y2Pos = a.bottom >> c2;
                int y3Pos = y1Pos;
                com.android.billingclient.api.GridBucket[] buckets;
                while (true) {
                    buckets = grid.buckets;
                    if (y3Pos > y2Pos) {
                        break;
                    }
                    // Collect pairs with the cell's current occupants first, then file the object.
                    // Two objects of one class therefore meet when the second of them is filed.
                    for (int x4Pos = x1Pos; x4Pos <= x2Pos; x4Pos++) {
                        com.android.billingclient.api.GridBucket s6Bucket = grid.bucketFor(buckets, x4Pos, y3Pos, c2);
                        grid.collectPairs(a, s6Bucket, x4Pos, y3Pos, c2);
                        // take a list node from the shared pool, or make one when the pool is empty
                        com.android.billingclient.api.GridBucket pool = EntityTable.nodePool;
                        ListNode listNode = (ListNode) pool.first;
                        if (listNode == null) {
                            listNode = new ListNode();
                        } else {
                            if (listNode == pool.last) {
                                pool.last = null;
                                pool.first = null;
                            } else {
                                pool.first = listNode.next;
                            }
                            listNode.next = null;
                        }
                        listNode.hash = x4Pos;
                        listNode.row = y3Pos;
                        listNode.column = c2;
                        listNode.data = a;
                        // Append at the bucket's tail.
                        if (s6Bucket.first == null) {
                            s6Bucket.last = listNode;
                            s6Bucket.first = listNode;
                        } else {
                            ListNode n3 = (ListNode) s6Bucket.last;
                            n3.next = listNode;
                            s6Bucket.last = listNode;
                        }
                    }
                    y3Pos++;
                }
                // Coarser classes are probed but not filed into. Halving the cell range at each
                // step lands on the cells where larger objects were filed.
                for (int shift = c2 + 1; shift <= 8; shift++) {
                    x1Pos >>= 1;
                    y1Pos >>= 1;
                    x2Pos >>= 1;
                    y2Pos >>= 1;
                    for (int y5Pos = y1Pos; y5Pos <= y2Pos; y5Pos++) {
                        for (int x5Pos = x1Pos; x5Pos <= x2Pos; x5Pos++) {
                            com.android.billingclient.api.GridBucket bucket = grid.bucketFor(buckets, x5Pos, y5Pos, shift);
                            grid.collectPairs(a, bucket, x5Pos, y5Pos, shift);
                        }
                    }
                }
            }
        }
        // items holds each pair as two consecutive entries.
        int iSize2 = grid.size / 2;
        int i7 = 0;
        for (int i8 = 0; i8 < iSize2; i8++) {
            GameObject a = grid.items[i7];
            i7++;
            GameObject b = grid.items[i7];
            i7++;
            // Skip a pair when one member was removed this frame (sortKey Integer.MAX_VALUE).
            // Objects added this cycle still collide.
            if (Math.max(a.sortKey, b.sortKey) > cycle) continue;
            boolean collides = false;
            // Strict box overlap first. If both objects have a shape the shapes decide; otherwise
            // the box overlap alone counts.
            if (b.left < a.right && b.right > a.left && b.top < a.bottom && b.bottom > a.top) {
                Region region1 = a.getShape();
                Region region2 = b.getShape();
                if (region1 != null && region2 != null) {
                    collides = Region.intersects(region1, region2);
                } else {
                    collides = true;
                }
            }
            if (!collides) continue;
            // The low 16 bits of position are what an object is, and the high 16 bits are what it
            // reacts to; each side is told separately. Example: a = 0x00020001 and b = 0x00010004
            // give 2 & 4 = 0, so a ignores b, while 1 & 1 = 1, so b.onTouch(a) runs.
            int position = a.position;
            int position2 = b.position;
            int key2 = position >> 16;
            int key1 = position2 & 65535;
            int key4 = position2 >> 16;
            int key3 = position & 65535;
            if ((key1 & key2) != 0) {
                a.onTouch(b);
            }
            if ((key3 & key4) != 0) {
                b.onTouch(a);
            }
        }
        overlay.onDetach();
        int i3 = screenWidth / 2;
        int i4 = (screenHeight / 2) - 75;
        // Put the hero at the horizontal centre and 75 pixels above the vertical centre, then
        // clamp. With an 800-pixel screen and the hero at x 1000, cameraX becomes 600 << 16 unless
        // the level ends sooner.
        cameraX = AppUtil.clampInt(input.x - (i3 << 16), 0, minCameraX);
        cameraY = AppUtil.clampInt(input.y - (i4 << 16), minCameraY, maxCameraY);
        int now = time;
        // While active, the curve value (in pixels) is converted to 16.16 and added after the
        // clamp, so it can move the camera outside the clamp range.
        if (now < limit) {
            float gameSecondsF = GameHelpers.toFloatUnits(now - baseTime);
            float vF = zoomCurve.interpolate(gameSecondsF);
            int vInt = (int) (vF * 65536.0f);
            cameraY += vInt;
        }
        // The last counted enemy down clears the level 30 cycles on, so the hero has booked its
        // kill and can have taken its coins (from their tenth cycle): a victory, as the hero's
        // death is a defeat.
        if (world.removedCount != world.totalCount) {
            clearTime = cycle + 30;
        } else if (state == 1 && cycle >= clearTime) {
            state = 2;
            completed = true;
            finishLevel(false);
        }
    }

    /**
     * Links o in right after the tail, making it the newest, and drops the forward list. It stamps
     * sortKey with the current cycle, so update skips o until the next cycle. o is activated and
     * its bounds refreshed before the grid filing reads them.
     */
    public final void addNode(GameObject o) {
        GameObject last = sentinelTail.parent;
        o.previous = last.previous;
        o.parent = last;
        last.previous = o;
        o.previous.parent = o;
        nodeCache = null;
        o.sortKey = cycle;
        o.onActivate();
        o.refreshBounds();
        EntityTable grid = this.grid;
        // Inactive objects and empty boxes get anchorY -1; they take no part in collision pairs or
        // collectOverlaps.
        if (!o.active) {
            o.anchorY = -1;
        } else {
            int size = Math.max(o.right - o.left, o.bottom - o.top);
            int cat;
            if (size <= 0) {
                cat = -1;
            } else {
                // Size class is log2 of the larger side rounded to a power of two, held to 5..8. A
                // 40-unit box rounding to 64 gives 6, a 10-unit box gives 5, and a 1000-unit box
                // gives 8.
                cat = AppUtil.clampInt(Integer.numberOfTrailingZeros(AppUtil.nextPowerOfTwo(size)), 5, 8);
            }
            if (cat == -1) {
                o.anchorY = -1;
            } else {
                grid.minLevel = Math.min(grid.minLevel, cat);
                grid.maxLevel = Math.max(grid.maxLevel, cat);
                int[] counts = grid.counts;
                int count = counts[cat];
                GameObject[][] layers = grid.layers;
                GameObject[] objectsOfCategory = layers[cat];
                // When the layer is full, double its array.
                if (count == objectsOfCategory.length) {
                    GameObject[] grown = new GameObject[count * 2];
                    MainActivity mainActivity = Platform.activity;
                    System.arraycopy(objectsOfCategory, 0, grown, 0, count);
                    layers[cat] = grown;
                    objectsOfCategory = grown;
                }
                objectsOfCategory[count] = o;
                counts[cat] = count + 1;
                // Pack the class and slot so removeNode finds o in constant time; the slot has 24
                // bits.
                o.anchorY = cat << 24 | count;
            }
        }
    }

    /**
     * Copies a label template and writes value as its text through the shared TextBuilder. It
     * keeps only the low 24 bits of color, places the copy at x, y for duration and adds it as a
     * live object.
     */
    public final void spawnLabel(Particle particle, int x, int y, int value, int color, int duration) {
        TextBuilder b = GameHelpers.textureCache;
        b.length = 0;
        b.appendInt(value);
        Particle p = (Particle) particle.copy();
        SpriteNode body = p.body;
        body.sprite.setText(b, 48);
        body.animFrame = 16777215 & color;
        p.placeAt(x, y, duration);
        addNode(p);
    }

    public final void quitGame() {
        // Does nothing while the dialog is already up.
        if (state == 0) {
            return;
        }
        // Pause without the overlay and keep the state in savedState, so onEnter and finishLevel
        // can restore it. The current activity becomes the dialog's previous one.
        setPaused(true, false);
        String message = Base.NLS("QUIT");
        ConfirmDialog2 d = quitDialog;
        d.message = message;
        lastKey = -1;
        savedState = state;
        state = 0;
        SoundEffect.playRandomVariant(1191);
        GameHost host = GameHost.instance;
        d.previous = host.activity;
        host.setActivity(d);
    }

    /**
     * Pushes every filed object whose position shares a bit with flagMask and whose box strictly
     * overlaps the given rectangle, each object once. Only objects filed by the latest update are
     * found, because buckets of older generations are skipped.
     */
    public final void collectOverlaps(ObjectStack objectStack, int flagMask, int minX, int minY, int maxX, int maxY) {
        EntityTable grid = this.grid;
        // A fresh stamp per query. An object filed in several cells carries the stamp in anchorX
        // after its first push, which blocks repeats.
        int scanMarker = grid.stamp;
        grid.stamp = scanMarker + 1;
        // Class 5 cells are 32 units wide, hence >> 5; the range is halved for each coarser class
        // at the bottom of the loop.
        int cellMinX = minX >> 5;
        int cellMinY = minY >> 5;
        int cellMaxX = maxX >> 5;
        int cellMaxY = maxY >> 5;
        for (int cellCategory = 5; cellCategory <= 8; cellCategory++) {
            for (int cellY = cellMinY; cellY <= cellMaxY; cellY++) {
                for (int cellX = cellMinX; cellX <= cellMaxX; cellX++) {
                    // The class lands at bit 24 and is lost to % 256, so the index is the low
                    // eight bits of cellX ^ cellY. Different cells share buckets, which is why
                    // nodes are matched on all three fields.
                    int cellHash = ((cellX ^ cellY ^ cellCategory << 24) & 2147483647) % 256;
                    com.android.billingclient.api.GridBucket entryIndex = grid.buckets[cellHash];
                    if (entryIndex == null || entryIndex.generation != grid.generation) continue;
                    for (ListNode node = (ListNode) entryIndex.first; node != null; node = node.next) {
                        if (node.hash != cellX || node.row != cellY || node.column != cellCategory) continue;
                        GameObject object = node.data;
                        if (object.anchorX == scanMarker || (flagMask & object.position) == 0 || object.left >= maxX || object.right <= minX || object.top >= maxY || object.bottom <= minY) continue;
                        object.anchorX = scanMarker;
                        objectStack.push(object);
                    }
                }
            }
            cellMinX >>= 1;
            cellMinY >>= 1;
            cellMaxX >>= 1;
            cellMaxY >>= 1;
        }
    }

    public final void handleAction(int i) {
        // Low byte 2 opens the quit dialog, and other actions are ignored; onPointerUp passes
        // touchState 2 for a corner tap.
        if ((i & 255) == 2) {
            quitGame();
        }
    }

    /**
     * Resets the screen for a new level. It clears all live objects, builds the background tile
     * geometry and the block map from the board, and creates the placed objects. It then builds
     * the enemy roster: generated and saved into resourceGrowth.icon when that buffer is absent or
     * empty, otherwise read back from it. Finally it sets the enemy count used by the clear check
     * and the camera.
     */
    public final void startLevel(BaseScreen screen, Board board, ResourceGrowth resourceGrowth) {
        int width = screenWidth;
        GameObject tail = sentinelTail;
        GameObject head = sentinelHead;
        // First call only: set up the empty list, the grid, the label templates, fonts, hero, HUD,
        // background, pause text and key table.
        if (width == 0) {
            nodeCache = null;
            head.previous = tail;
            tail.parent = head;
            grid = new EntityTable();
            TextLayout fontEntry = TextLayout.layouts[0];
            labelZero.attachTo(fontEntry);
            TextLayout value = TextLayout.layouts[12];
            labelTwelve.attachTo(value);
            TextLayout hintFont = UiTheme.hintFont;
            Particle p1 = labelWeak;
            p1.attachTo(hintFont);
            String s1 = Base.NLS("WEAK");
            SpriteNode body = p1.body;
            body.sprite.setText(48, s1);
            body.animFrame = -65281;
            TextLayout altFont = UiTheme.altFont;
            Particle p2 = labelBlocked;
            p2.attachTo(altFont);
            String s2 = Base.NLS("BLOCKED");
            SpriteNode body2 = p2.body;
            body2.sprite.setText(48, s2);
            body2.animFrame = -16744193;
            TextLayout baseFont = UiTheme.baseFont;
            Particle p3 = labelCritical;
            p3.attachTo(baseFont);
            String s3 = Base.NLS("CRITICAL");
            SpriteNode body3 = p3.body;
            body3.sprite.setText(48, s3);
            body3.animFrame = -11776;
            weakWidth = UiTheme.hintFont.lineHeight() << 16;
            blockedWidth = UiTheme.baseFont.lineHeight() << 16;
            screenWidth = GameHost.viewportWidth;
            screenHeight = GameHost.viewportHeight;
            startY = 100;
            input = new Hero();
            ScoreHud object5 = new ScoreHud();
            object5.highlight = -1;
            overlay = object5;
            background = new ScaledBackground();
            pauseText = UiTheme.smallFont.createRenderer();
            pauseText.setText(0, Base.NLS("PAUSED"));
            pauseText.setColor(-1);
            // Clear all 160 entries, then map the listed low bytes; translateKey passes any other
            // code through unchanged.
            byte[] typeTable = GameScreen2.typeTable;
            for (int i2 = 0; i2 < 160; i2++) {
                typeTable[i2] = 0;
            }
            typeTable[96] = 2;
            typeTable[126] = 1;
            typeTable[106] = 13;
            typeTable[97] = 9;
            typeTable[98] = 10;
            typeTable[99] = 11;
            typeTable[100] = 12;
            typeTable[136] = 9;
            typeTable[133] = 10;
            typeTable[130] = 10;
            typeTable[132] = 11;
            typeTable[134] = 12;
            typeTable[128] = 3;
            typeTable[107] = 3;
            typeTable[90] = 3;
            typeTable[89] = 3;
            typeTable[88] = 4;
            typeTable[67] = 5;
            typeTable[44] = 3;
            typeTable[145] = 3;
            typeTable[144] = 4;
            typeTable[87] = 9;
            typeTable[83] = 10;
            typeTable[65] = 11;
            typeTable[68] = 12;
            typeTable[66] = 3;
            typeTable[78] = 4;
            typeTable[77] = 5;
            // Sets touchControls before the first frame.
            configurationChanged();
        }
        view = screen;
        // Linked objects carry a sortKey no later than the current cycle, so each one is stopped,
        // released and unlinked.
        int maxCycle = cycle;
        GameObject gameObject = nodeCache;
        if (gameObject == null) {
            GameObject object3 = null;
            for (GameObject object4 = tail.parent; object4 != head; object4 = object4.parent) {
                object4.next = object3;
                object3 = object4;
            }
            nodeCache = gameObject = object3;
        }
        while (gameObject != null) {
            if (gameObject.sortKey <= maxCycle) {
                gameObject.stop();
                gameObject.release();
                gameObject.previous = null;
                gameObject.parent = null;
            }
            gameObject = gameObject.next;
        }
        nodeCache = null;
        head.previous = tail;
        tail.parent = head;
        EntityTable grid = this.grid;
        // Only the counts are zeroed; old references stay in the layer arrays beyond the count.
        for (int i3 = 0; i3 < grid.counts.length; i3++) {
            grid.counts[i3] = 0;
        }
        time = 0;
        cycle = 0;
        world = board;
        state = 1;
        paused = false;
        showPauseOverlay = false;
        lastKey = -1;
        bottomY = -(screenHeight * 600 / 640) << 16;
        ScaledBackground bg0 = background;
        // Seeds the generator that case 36 below rolls, so the same seed gives the same creatures.
        Board.lastTick = resourceGrowth.accumulator;
        ItemList resources = board.spriteData;
        int clearColor = board.flags;
        int farParallax = board.x;
        int nearParallax = board.y;
        bg0.atlas = resources;
        bg0.clearColor = clearColor;
        bg0.farParallax = farParallax;
        bg0.nearParallax = nearParallax;
        ChildHolder[] children = resources.items;
        int index = 0;
        // The first kind 31 child sets the background color and texture.
        while (index < children.length) {
            ChildHolder slot = children[index];
            if (slot.kind != 31) {
                index++;
                continue;
            }
            TimerNode slotDef = (TimerNode) slot.child;
            int textureId = slotDef.timer;
            bg0.quadBuffer = Drawable.packColor(slotDef.animFrame, slotDef.blendMode);
            // Reload only when the texture id changed, releasing the previous texture's handle
            // first.
            if (bg0.invalidIndex != textureId) {
                TextureTarget canvas = bg0.texture;
                if (canvas != null) {
                    canvas.handle.release();
                    bg0.texture = null;
                }
                TextureTarget resource = Assets.load(textureId).texture;
                // Set horizontal repeat once per texture, since render scrolls it by a wrapped
                // offset. The texture binding and active unit are reset afterwards.
                if (resource.wrapS != GLES20.GL_REPEAT) {
                    resource.wrapS = GLES20.GL_REPEAT;
                    resource.bind();
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                }
                bg0.texture = resource;
            }
            break;
        }
        // The first kind 30 child becomes the tile layer whose geometry is built below.
        for (int index3 = 0; index3 < children.length; index3++) {
            ChildHolder object13 = children[index3];
            if (object13.kind == 30) {
                bg0.owner = (MapLayer) object13.child;
                break;
            }
        }
        MapLayer layer = bg0.owner;
        AnimationSet animation = TileMap.animations;
        TileMap tileMap = layer.header.profile;
        // One quad of four vertices per map cell.
        int idx = layer.mapWidth * layer.mapHeight;
        GeometryData geometry = new GeometryData();
        geometry.allocate(idx * 4, 8338);
        short[] frameIds = animation.frameIds;
        short[] frameSprites = animation.frameSprites;
        short[] frameBounds = animation.frameBounds;
        DataRecord header = layer.header;
        int tileWidth = header.baseValue;
        int tileHeight = header.extraValue;
        int left = layer.mapLeft * tileWidth;
        int centerX = tileWidth / 2 + left;
        int top = layer.mapTop * tileHeight;
        int centerY = tileHeight / 2 + top;
        // idx4 counts vertices and idx5 walks tileData column by column, x outer and y inner.
        int idx4 = 0;
        int idx5 = 0;
        for (int i4 = 0; i4 < layer.mapWidth; i4++) {
            for (int i5 = 0; i5 < layer.mapHeight; i5++) {
                byte[] data = layer.tileData;
                int a7 = idx5 + 1;
                int tile = data[idx5] & 255;
                // Zero is an empty cell, but its four vertices are still skipped, so cell n always
                // keeps quad n.
                if (tile == 0) {
                    idx4 += 4;
                } else {
                    // Tile values are 1-based. tileData holds six shorts per tile, and the first
                    // two are an offset subtracted from the cell centre.
                    tile--;
                    int profileEntry = tileMap.getSpriteIndex(tile);
                    int i8 = tile * 6;
                    short[] tileDataArray = tileMap.tileData;
                    int i9 = -tileDataArray[i8];
                    int i11 = -tileDataArray[i8 + 1];
                    int idx19 = frameSprites[profileEntry] * 2;
                    short a3 = frameIds[idx19];
                    short a4 = frameIds[idx19 + 1];
                    int frameIndex = profileEntry * 4;
                    short s4 = frameBounds[frameIndex];
                    short s5 = frameBounds[frameIndex + 1];
                    short s6 = frameBounds[frameIndex + 2];
                    short s7 = frameBounds[frameIndex + 3];
                    int drawX = i4 * tileWidth + centerX - i9;
                    int drawY = i5 * tileHeight + centerY - i11;
                    float texWidth = a3;
                    float texHeight = a4;
                    // Texture coordinates are the frame rectangle divided by the sheet size read
                    // from frameIds.
                    geometry.setQuad(idx4, drawX, drawY, drawX + s6, drawY + s7, s4 / texWidth, s5 / texHeight, (s4 + s6) / texWidth, (s5 + s7) / texHeight, -1);
                    idx4 += 4;
                }
                idx5 = a7;
            }
        }
        layer.layerA = GameRegistry.createBuffer(idx4, 8338);
        layer.layerA.upload(geometry, 0, 0, idx4);
        geometry.release();
        // Index buffer covering every map cell.
        layer.layerB = GameRegistry.createIndexBuffer(idx);
        int v2 = tileMap.getSpriteIndex(0);
        short t2 = animation.frameSprites[v2];
        animation.updateLoadMask(1 << t2);
        layer.tiles = animation.sprites[t2].texture;
        int t3 = layer.mapTop;
        DataRecord record3 = layer.header;
        // Bottom edge in world units, including the layer's integer y offset, and the left edge in
        // pixels.
        layer.lastRow = t3 * record3.extraValue + (layer.posY >> 16);
        layer.mapPad = layer.mapLeft * record3.baseValue;
        bg0.scale = 0.0f;
        bg0.rescale();
        MapLayer layer2 = bg0.owner;
        // Level width in pixels; it later sets targetX and the camera limit.
        board.levelWidth = layer2.mapWidth * layer2.header.baseValue;
        ChildHolder[] children2 = board.spriteData.items;
        int count = 0;
        // Kind 29 sets the board's world and kind 30 its block layer; kind 48 is counted to size
        // spawnZones.
        for (int index5 = 0; index5 < children2.length; index5++) {
            ChildHolder slot2 = children2[index5];
            switch (slot2.kind) {
                case 29:
                    board.world = slot2;
                    break;
                case 30:
                    board.cursor = (MapLayer) slot2.child;
                    break;
                case 48:
                    count++;
                    break;
            }
        }
        MapLayer ownerLayer = board.cursor;
        DataRecord header2 = ownerLayer.header;
        int ownerCount = ownerLayer.mapWidth;
        int v10 = ownerCount * 16;
        int v9 = ownerCount * 128;
        board.coarseBlocks = new int[ownerCount];
        board.fineBlocks = new int[v10];
        byte[] ownerData = ownerLayer.tileData;
        byte[] tileFlags = header2.data;
        // A column is blocked when its tile in the block layer has flag bit 0 set; both the coarse
        // entry and its 16 fine entries then get -1000. Empty columns (0) stay 0.
        for (int column = 0; column < ownerCount; column++) {
            int ownerByte = ownerData[column] & 255;
            if (ownerByte != 0) {
                ownerByte--;
                if ((tileFlags[ownerByte] & 1) != 0) {
                    board.coarseBlocks[column] = -1000;
                    for (int index2 = 0; index2 < 16; index2++) {
                        board.fineBlocks[column * 16 + index2] = -1000;
                    }
                }
            }
        }
        // Each column has 16 fine entries and 128 units of width.
        board.blockCount = v10;
        board.width = v9;
        board.spawnZones = new SpawnZone[count];
        int zoneIndex = 0;
        // Second pass over the board: 23 makes triggers, 33 timed spawns (only before loading is
        // done), 48 spawn zones, and 35 to 37 blocking and moving objects.
        for (int index6 = 0; index6 < children2.length; index6++) {
            ChildHolder slot3 = children2[index6];
            byte kind = slot3.kind;
            if (kind == 23) {
                TriggerPlacement placement = (TriggerPlacement) slot3;
                Animator activator = (Animator) placement.child;
                ProximityTrigger trigger = (ProximityTrigger) ProximityTrigger.INSTANCE.copy();
                AnimatedMesh icon = placement.icon;
                String title = placement.title;
                String text = placement.text;
                int style = placement.styleIndex;
                TextTable table;
                if (style == 0) {
                    table = null;
                } else {
                    table = (TextTable) Datum.table[TextTable.DATA_IDS[style]];
                }
                Animator m = trigger.movement;
                m.copyFrom(activator);
                m.playFrom(activator.clipIndex, 0);
                trigger.indicator.setup(icon, title, text, table);
                trigger.nearby = false;
                instance.addNode(trigger);
            } else if (kind == 33) {
                if (!GameApp.loadingDone) {
                    Animator anchor = (Animator) slot3.child;
                    short category = AnimatedMesh.instances[anchor.clipIndex].category;
                    TimedSpawn marker = (TimedSpawn) TimedSpawn.PROTOTYPE.copy();
                    marker.index = category;
                    marker.timer.assign(anchor);
                    instance.addNode(marker);
                }
            } else if (kind == 48) {
                SpawnZone zone = (SpawnZone) slot3;
                // Marks the zone's lane for the table pick below.
                board.zoneMask |= 1 << zone.lane;
                board.spawnZones[zoneIndex] = zone;
                zoneIndex++;
            } else {
                // Region.scratchBox is read right after each computeBounds call below.
                BoundingBox bounds = Region.scratchBox;
                switch (kind) {
                    case 35: {
                        RecordWithFlag placement = (RecordWithFlag) slot3;
                        Animator anchor = (Animator) placement.child;
                        short category = AnimatedMesh.instances[anchor.clipIndex].category;
                        boolean hidden = placement.enabled;
                        AnimatedSprite mob = (AnimatedSprite) AnimatedSprite.BLANK.copy();
                        mob.setup(anchor, category, placement.value, hidden);
                        instance.addNode(mob);
                        if (!hidden) {
                            mob.getShape().computeBounds();
                            // Hidden objects block nothing. A visible one blocks its horizontal
                            // extent by its negated top, or by 1 when value is non-negative.
                            int blockValue = (int) -bounds.top;
                            if (placement.value >= 0) {
                                blockValue = 1;
                            }
                            board.setBlockRange((int) bounds.left, (int) bounds.right, blockValue);
                        }
                        break;
                    }
                    case 36: {
                        StatsRecord point = (StatsRecord) slot3;
                        // tier is the percent chance that this creature appears at all.
                        short chance = point.tier;
                        // advance the level's 48-bit linear congruential generator and roll 0..99
                        if ((int) ((Board.lastTick = Board.lastTick * 25214903917L + 11L & 0xffffffffffffL) >> 17) % 100
                                < chance) {
                            Animator anchor = (Animator) point.child;
                            short category = AnimatedMesh.instances[anchor.clipIndex].category;
                            DelayedMove creature = (DelayedMove) DelayedMove.INSTANCE.copy();
                            int speedFactor = point.cost;
                            short range = point.rank;
                            creature.flags = 0;
                            creature.speed = 65536;
                            creature.direction = 1;
                            creature.speedScale = 1;
                            // sharedPool is a single record that every creature made here points
                            // to; the branch sets its rarity and effect for the current mode.
                            ItemRecord behavior = DelayedMove.sharedPool;
                            behavior.cost = 100;
                            if (gameMode == 1) {
                                behavior.rarity = 9;
                                behavior.effect = (WaveTable) Datum.table[613];
                            } else if (GameApp.loadingDone) {
                                behavior.rarity = 24;
                                behavior.effect = (WaveTable) Datum.table[612];
                            } else {
                                behavior.rarity = 48;
                                behavior.effect = (WaveTable) Datum.table[608];
                            }
                            creature.collisionShape = behavior;
                            creature.soundId = category == 33 ? 1147 : 1116;
                            // The upper 16 bits of lookup give the frame count; a third frame slot
                            // is used only when there are more than two frames.
                            int frameCount = AnimatedMesh.lookup[category] >> 16;
                            int frame = AnimatedMesh.lookupIndex(category);
                            short[] frames = creature.frameSlots;
                            frames[0] = (short) frame;
                            creature.spriteFrame = (short) (frame + 1);
                            short thirdFrame;
                            if (frameCount > 2) {
                                frame += 2;
                                thirdFrame = (short) frame;
                            } else {
                                thirdFrame = -1;
                            }
                            creature.nextAction = thirdFrame;
                            creature.initialSpeed = speedFactor;
                            creature.idleFrames = frames;
                            creature.moveFrames = frames;
                            short flags = creature.flags |= 0x100;
                            // Flag 0x40 marks speed factors below 1.0 (65536).
                            if (speedFactor < 65536) {
                                creature.flags = (short) (flags | 0x40);
                            }
                            creature.x = anchor.posX;
                            creature.y = anchor.posY;
                            creature.movement.assign(anchor);
                            creature.effectOffsetX = anchor.scaleX;
                            creature.effectOffsetY = anchor.scaleY;
                            creature.nextEffectTime = -1;
                            creature.active = true;
                            creature.setPosition(64, 0);
                            creature.health = range * 10;
                            creature.resetAll();
                            instance.addNode(creature);
                        }
                        break;
                    }
                    case 37: {
                        ItemRecord2 placement = (ItemRecord2) slot3;
                        Animator anchor = (Animator) placement.child;
                        short category = AnimatedMesh.instances[anchor.clipIndex].category;
                        boolean hidden = placement.unlocked;
                        PacedMover flyer = (PacedMover) PacedMover.PROTOTYPE.copy();
                        byte mode = placement.kind2;
                        int direction = placement.value;
                        Modifier template = placement.modifier;
                        int delay = placement.count;
                        flyer.setup(anchor, category, direction, hidden);
                        Modifier motion = flyer.frameData;
                        motion.duration = template.duration;
                        motion.power = template.power;
                        motion.scale = template.scale;
                        motion.offset = template.offset;
                        // Scales power between 0.5 (32768) and 1.5 (98304) in 16.16, driven by a
                        // slot value over 0..60.
                        int factor = AppUtil.lerpInt(32768, 98304, AppUtil.getSlotValue(view.createScene().elapsed), 60);
                        motion.power = AppUtil.fixedMultiply(motion.power, factor);
                        flyer.interval = delay;
                        int stateFlags = (hidden ? 16 : 32) | 8;
                        if (mode == 1) {
                            flyer.flags &= ~0x40;
                            motion.duration = 24;
                            flyer.animation = motion;
                            flyer.setPosition(stateFlags, 0);
                        } else {
                            motion.duration = 16;
                            flyer.lastTick = 0;
                            flyer.animation = null;
                            flyer.setPosition(stateFlags, 1);
                        }
                        instance.addNode(flyer);
                        // Visible flyers block their horizontal extent with value 1.
                        if (!hidden) {
                            flyer.getShape().computeBounds();
                            board.setBlockRange((int) bounds.left, (int) bounds.right, 1);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        ByteBuffer2 saved = resourceGrowth.icon;
        ObjectStack spawns = board.removalQueue;
        // With no saved roster, or an empty one, generate and save a new roster; otherwise the
        // else branch rebuilds the saved one.
        if (saved == null || saved.remaining() <= 0) {
            int level = resourceGrowth.rateId;
            int[] spawnTable = board.blockData;
            int entryCount = spawnTable.length / 2;
            short[] fallback = instance.fallbackTables;
            int[] picked = Board.pickedTables;
            // pick one spawn table per active lane, weighted by the tables that fit this level
            for (int lane = 0; lane < 4; lane++) {
                if ((board.zoneMask & 1 << lane) != 0) {
                    int[] candidates = Board.candidates;
                    int[] weights = Board.weights;
                    int found = 0;
                    int totalWeight = 0;
                    int pos = 0;
                    // blockData holds pairs: a key with the table id in its top 16 bits and the
                    // lane in its low byte, then a group mask.
                    for (int entry = 0; entry < entryCount; entry++) {
                        int key = spawnTable[pos];
                        int extra = spawnTable[pos + 1];
                        pos += 2;
                        int tableId = key >> 16;
                        if (lane == (key & 0xff)) {
                            FrameTable table = (FrameTable) Datum.table[tableId];
                            // A table fits when level is within minTime..maxTime; its version is
                            // the pick weight.
                            if (level >= table.minTime && level <= table.maxTime) {
                                int weight = table.version;
                                totalWeight += weight;
                                weights[found] = weight;
                                candidates[found * 2] = tableId;
                                candidates[found * 2 + 1] = extra;
                                found++;
                            }
                        }
                    }
                    // When no board table fits, try the fallback tables with mask 0, which means
                    // no group filter.
                    if (found == 0) {
                        for (int f = 0; f < fallback.length; f++) {
                            short tableId = fallback[f];
                            FrameTable table = (FrameTable) Datum.table[tableId];
                            if (level >= table.minTime && level <= table.maxTime) {
                                int weight = table.version;
                                totalWeight += weight;
                                weights[found] = weight;
                                candidates[found * 2] = tableId;
                                candidates[found * 2 + 1] = 0;
                                found++;
                            }
                        }
                    }
                    int choice = AppUtil.weightedPick(found, totalWeight, 0, weights);
                    picked[lane * 2] = candidates[choice * 2];
                    picked[lane * 2 + 1] = candidates[choice * 2 + 1];
                }
            }
            // Each zone takes the table and mask picked for its lane.
            for (int z = 0; z < board.spawnZones.length; z++) {
                SpawnZone zone = board.spawnZones[z];
                int slotIndex = zone.lane * 2;
                zone.table = (FrameTable) Datum.table[picked[slotIndex]];
                zone.mask = picked[slotIndex + 1];
            }
            // blockTypes holds triples: lane, row << 8 | column, and enemy id. Each fixed enemy
            // goes to the first zone of that lane whose onGround equals the template's isVisible,
            // and is dropped when no zone matches.
            int fixedCount = board.blockTypes.length / 3;
            for (int f = 0; f < fixedCount; f++) {
                short[] fixed = board.blockTypes;
                int base = f * 3;
                short lane = fixed[base];
                short packed = fixed[base + 1];
                short enemyId = fixed[base + 2];
                int row = packed >> 8;
                byte column = (byte) (packed & 0xff);
                Actor template = (Actor) Datum.table[enemyId];
                boolean ground = template.isVisible();
                SpawnZone zone = null;
                for (int z = 0; z < board.spawnZones.length; z++) {
                    SpawnZone candidate = board.spawnZones[z];
                    if (lane == candidate.lane && ground == candidate.onGround) {
                        zone = candidate;
                        break;
                    }
                }
                if (zone != null) {
                    Actor enemy = (Actor) template.copy();
                    enemy.extraFlags = (short) 0;
                    enemy.timeOffset = column;
                    enemy.layer = (byte) row;
                    zone.pending.push(enemy);
                }
            }
            // Each round, every zone with a table that fits the level picks one weighted entry it
            // can afford. The cost comes from the entry's own table at this level and is taken
            // from the budget.
            int budget = resourceGrowth.total;
            int maxCost = 0;
            while (true) {
                int spawned = 0;
                for (int z = 0; z < board.spawnZones.length; z++) {
                    SpawnZone zone = board.spawnZones[z];
                    FrameTable table = zone.table;
                    if (table != null && table.minTime <= level && table.maxTime >= level) {
                        boolean ground = zone.onGround;
                        int mask = zone.mask;
                        int length = table.keyframes.length;
                        KeyframeData[] buffer = FrameTable.tracks;
                        // Grow the shared scratch arrays to the table's size, with at least 16
                        // slots.
                        if (buffer == null || buffer.length < length) {
                            int size = Math.max(length, 16);
                            FrameTable.lookupTable = new int[size];
                            FrameTable.tracks = new KeyframeData[size];
                        }
                        int[] weights = FrameTable.lookupTable;
                        KeyframeData[] entries = FrameTable.tracks;
                        int total = 0;
                        int found = 0;
                        int free = 0;
                        for (int e = 0; e < table.keyframes.length; e++) {
                            KeyframeData entry = table.keyframes[e];
                            short group;
                            // An entry must match the zone's ground flag. When both the zone mask
                            // and the entry group are nonzero, the group bit must also be in the
                            // mask.
                            if (ground == entry.track.isVisible() && (mask == 0 || (group = entry.flags) == 0 || (1 << group & mask) != 0)) {
                                short[] costs = entry.offsets;
                                int cost;
                                if (costs.length == 0) {
                                    cost = 0;
                                } else {
                                    cost = AppUtil.interpolateTable(costs, entry.startTime, entry.endTime, level);
                                }
                                short minLevel = entry.startTime;
                                if (minLevel <= level) {
                                    short maxLevel = entry.endTime;
                                    if (level <= maxLevel && budget >= cost) {
                                        int weight = AppUtil.interpolateTable(entry.weights, minLevel, maxLevel, level);
                                        entries[found] = entry;
                                        weights[found] = weight;
                                        total += weight;
                                        found++;
                                        if (cost == 0) {
                                            free++;
                                        }
                                    }
                                }
                            }
                        }
                        KeyframeData chosen;
                        // When every candidate is free, including the case of no candidates, the
                        // zone picks nothing, so a round with only free options ends the loop.
                        if (found == free) {
                            chosen = null;
                        } else {
                            chosen = entries[AppUtil.weightedPick(found, total, 0, weights)];
                        }
                        if (chosen != null) {
                            spawned++;
                            short[] costs = chosen.offsets;
                            int cost;
                            if (costs.length == 0) {
                                cost = 0;
                            } else {
                                cost = AppUtil.interpolateTable(costs, chosen.startTime, chosen.endTime, level);
                            }
                            // Only picks with a cost become enemies: the cost goes into
                            // extraFlags, and the entry's group bit joins the zone mask.
                            if (cost > 0) {
                                Actor enemy = (Actor) chosen.track.copy();
                                enemy.extraFlags = (short) cost;
                                enemy.layer = enemy.timeOffset = (byte) 0;
                                zone.pending.push(enemy);
                                zone.mask |= 1 << chosen.flags;
                            }
                            short[] spentCosts = chosen.offsets;
                            int spent;
                            if (spentCosts.length == 0) {
                                spent = 0;
                            } else {
                                spent = AppUtil.interpolateTable(spentCosts, chosen.startTime, chosen.endTime, level);
                            }
                            // Example: a budget of 10 with two picks costing 4 leaves 2, after
                            // which only entries costing at most 2 qualify.
                            if (spent != 0) {
                                budget -= spent;
                                maxCost = Math.max(maxCost, spent);
                            }
                        }
                    }
                }
                // Stop when no zone picked anything in a round or the budget is exactly spent.
                if (spawned == 0 || budget == 0) {
                    spawns.clear();
                    for (int z = 0; z < board.spawnZones.length; z++) {
                        SpawnZone zone = board.spawnZones[z];
                        int variant = resourceGrowth.timer;
                        ObjectStack pending = zone.pending;
                        if (!pending.isEmpty()) {
                            // Ground zones spread enemies evenly over the zone width from a random
                            // start, wrapping around. Width 300, 3 enemies and start 250 give
                            // offsets 50, 150 and 250 from the left edge. y comes from the world
                            // at that x, and facing alternates -1, +1.
                            if (zone.onGround) {
                                int pendingCount = pending.size;
                                int areaX = zone.child.posX >> 16;
                                int zoneWidth = zone.width;
                                int startX = areaX - zoneWidth / 2;
                                int step = zoneWidth / pendingCount;
                                int offset = AppUtil.randomUpTo(zoneWidth);
                                for (int n = 0; n < pendingCount; n++) {
                                    offset = (offset + step) % zoneWidth;
                                    int x = startX + offset << 16;
                                    int y = GameScreen2.world.getLeftBound(x);
                                    Actor enemy = (Actor) zone.pending.elements[n];
                                    enemy.init(variant, x, y, (n & 1) * 2 - 1);
                                    spawns.push(enemy);
                                }
                            } else {
                                // Air zones spread x the same way and add a random 0..heightRange
                                // to the zone's y.
                                int pendingCount = pending.size;
                                TransformSprite area = zone.child;
                                int areaX = area.posX >> 16;
                                int zoneWidth = zone.width;
                                int startX = areaX - zoneWidth / 2;
                                int areaY = area.posY >> 16;
                                int step = zoneWidth / pendingCount;
                                int offset = AppUtil.randomUpTo(zoneWidth);
                                for (int n = 0; n < pendingCount; n++) {
                                    offset = (offset + step) % zoneWidth;
                                    int y = AppUtil.randomUpTo(zone.heightRange) + areaY << 16;
                                    Actor enemy = (Actor) zone.pending.elements[n];
                                    enemy.init(variant, startX + offset << 16, y, (n & 1) * 2 - 1);
                                    spawns.push(enemy);
                                }
                            }
                            pending.clear();
                        }
                    }
                    // Fisher-Yates shuffle of the roster before it is sorted with the board.
                    for (int n = spawns.size; n > 1; n--) {
                        int lastIndex = n - 1;
                        int other = AppUtil.randomUpTo(lastIndex);
                        Object[] items = spawns.elements;
                        Object swap = items[lastIndex];
                        items[lastIndex] = items[other];
                        items[other] = swap;
                    }
                    AppUtil.sort(board, spawns.elements, 0, spawns.size);
                    // Storing the roster lets a later call given this buffer read it back instead
                    // of generating a new one.
                    if (saved != null) {
                        saved.clear();
                        // two bytes for the count, sixteen per saved enemy
                        int capacity = (saved.remaining() - 2) / 16;
                        int min = Math.min(spawns.size, capacity);
                        saved.writeShort(min);
                        for (int n = 0; n < min; n++) {
                            Actor enemy = (Actor) spawns.elements[n];
                            long dataId = enemy.idKey;
                            short tier = enemy.extraFlags;
                            byte slot = enemy.timeOffset;
                            int x = enemy.x >> 16;
                            int y = enemy.y >> 16;
                            saved.writeLong(dataId);
                            saved.writeShort(tier);
                            saved.writeShort(slot);
                            saved.writeShort(x);
                            saved.writeShort(y);
                        }
                        // Leave the buffer ready for reading: limit at the written end, position
                        // at zero.
                        saved.limit = saved.position;
                        saved.position = 0;
                    }
                    break;
                }
            }
        } else {
            int variant = resourceGrowth.timer;
            // Read in the layout written above. Entries whose template is no longer found are
            // skipped, and facing follows the saved index.
            int savedCount = saved.readShort();
            spawns.clear();
            spawns.ensureCapacity(savedCount);
            for (int n = 0; n < savedCount; n++) {
                long dataId = saved.readLong();
                int tier = saved.readShort();
                int slot = saved.readShort();
                int x = saved.readShort() << 16;
                int y = saved.readShort() << 16;
                Actor template = (Actor) GameApp.findObject(dataId);
                if (template != null) {
                    Actor enemy = (Actor) template.copy();
                    enemy.extraFlags = (short) tier;
                    enemy.timeOffset = (byte) slot;
                    enemy.init(variant, x, y, (n & 1) * 2 - 1);
                    spawns.push(enemy);
                }
            }
            // Rewind so the same roster can be read again.
            saved.position = 0;
        }
        board.removedCount = 0;
        board.totalCount = 0;
        // Count the enemies that are not the player, held to at least 1 so finishLevel never
        // divides by zero.
        for (int n = spawns.size - 1; n >= 0; n--) {
            if (((Actor) spawns.elements[n]).isNotPlayer()) {
                board.totalCount++;
            }
        }
        board.totalCount = Math.max(board.totalCount, 1);
        board.usedSize = 0;
        board.limit = resourceGrowth.total - resourceGrowth.current;
        board.flushQueue(false);
        targetX = world.levelWidth << 16;
        resetCamera();
        dialog = null;
        overlay.highlight = -1000;
        startPhase = -1;
        if (gameMode == 1) {
            startPhase = -3;
        } else if (resourceGrowth.rateId <= 2) {
            startPhase = -5;
        }
        limit = 0;
        completed = false;
        world.onActivate();
    }

    /**
     * Scores the run, passes the results to the results screen, and switches to it. A victory
     * needs state 2 together with completed, so quitting or the hero's death counts as a defeat.
     */
    public final void finishLevel(boolean immediate) {
        // Called from the quit dialog, the level's real state is restored first.
        if (state == 0) {
            state = savedState;
        }
        boolean victory;
        if (state == 2 && completed) {
            victory = true;
        } else {
            victory = false;
        }
        BaseScreen screen = view;
        Hero player = input;
        // ratio is removed over total in 16.16, and accuracy is kills over hits (0 without hits).
        // rating = (1 + ratio) * (3 + accuracy) in 1/256 units: every enemy down with accuracy 0.5
        // gives 2.0 * 3.5 = 7.0, so rating 1792 and a score of 7 times the weapon slot value.
        int ratio = AppUtil.fixedDivide(world.removedCount, world.totalCount);
        int comboTotal = player.hitCounter;
        int rating = AppUtil.fixedMultiply(ratio + 65536, (comboTotal > 0 ? AppUtil.fixedDivide(player.killCounter, comboTotal) : 0) + 196608) * 256 >> 16;
        int score = AppUtil.getSlotValue(player.weaponEffect) * rating / 256;
        int bonus = AppUtil.getSlotValue(input.armorEffect);
        Hero hero = input;
        screen.layout(score, bonus, (AppUtil.getSlotValue(hero.bodyEffect) >> 16) * hero.damageBonus / 256, immediate, victory);
        MusicPlayer.switchTo(746);
        // In mode 1, a level entered from the main menu returns there, and an immediate finish
        // returns to the previous activity; otherwise the normal hand-off follows.
        if (gameMode == 1) {
            Activity previous = this.previous;
            if (previous == MainMenuScreen.instance) {
                GameHost.instance.setActivity(MainMenuScreen.instance);
                return;
            }
            if (immediate) {
                GameHost.instance.setActivity(previous);
                return;
            }
        }
        Activity current = GameHost.instance.activity;
        ScreenTransition transition = GameHost.transition;
        // Fade only when this screen is showing, either directly or as the incoming side of a
        // transition. The fade is installed by assigning activity directly; otherwise the results
        // screen is set at once.
        if ((current == transition ? transition.incoming : current) == this) {
            BaseScreen results = view;
            // One fade color for a victory and another for a defeat.
            int color = victory ? 16777215 : 11141120;
            GameScreen3 fade = this.fadeOverlay;
            fade.bgColor = color;
            fade.parentScreen = this;
            fade.nextScreenObj = results;
            setActive(false);
            fade.mode = 1;
            fade.currentScreen = fade.parentScreen;
            fade.fadeAlpha = GameHelpers.toScreenUnits(1);
            int duration = fade.fadeDuration = GameHelpers.toScreenUnits(20);
            fade.transitionProgress = 0;
            fade.fadeStartAlpha = 255;
            fade.fadeCurrentAlpha = AppUtil.lerpInt(0, 255, fade.fadeAlpha, duration);
            GameHost.instance.activity = fade;
        } else {
            GameHost.instance.setActivity(view);
        }
    }

    /**
     * Setting the same value again does nothing. The overlay shows only when pausing with
     * forceOverlay, which also notifies the audio manager; quitGame and triggerEvent pass false.
     * Unpausing drops a focusable dialog.
     */
    public final void setPaused(boolean p, boolean forceOverlay) {
        if (paused == p) {
            return;
        }
        paused = p;
        showPauseOverlay = p && forceOverlay;
        if (showPauseOverlay) {
            AudioManager.onPauseMenu();
        }
        if (!p) {
            Widget dlg = dialog;
            if (dlg != null && dlg.isFocusable()) {
                dialog = null;
            }
        }
    }

    /**
     * Unlinks o and drops the forward list. sortKey Integer.MAX_VALUE makes a running update walk
     * and this frame's pairs skip o. o is then stopped, swap-removed from its grid layer and
     * released; it must be linked when this is called.
     */
    public final void removeNode(GameObject o) {
        nodeCache = null;
        GameObject previous = o.previous;
        previous.parent = o.parent;
        o.parent.previous = previous;
        o.previous = null;
        o.parent = null;
        o.sortKey = Integer.MAX_VALUE;
        o.stop();
        EntityTable grid = this.grid;
        int catSlot = o.anchorY;
        // Move the layer's last object into the freed slot and repoint its anchorY. When o is
        // itself last, slot equals lastSlot, so the later writes leave that slot null and
        // o.anchorY at -1.
        if (catSlot != -1) {
            int cat = catSlot >> 24;
            int slot = catSlot & 16777215;
            GameObject[] objectsOfCategory = grid.layers[cat];
            int lastSlot = grid.counts[cat] - 1;
            GameObject last = objectsOfCategory[lastSlot];
            objectsOfCategory[slot] = last;
            objectsOfCategory[lastSlot] = null;
            grid.counts[cat] = lastSlot;
            last.anchorY = ((slot) | (cat << 24));
            o.anchorY = -1;
        }
        o.release();
    }

    /**
     * Builds a proximity trigger from entry eventIndex counted from the end of datum list 1240 (1
     * is the last item). Its indicator opens as the dialog, and the game pauses without the
     * overlay. The trigger is not added as a live object.
     */
    public final void triggerEvent(int eventIndex) {
        ChildHolder[] items = ((ItemList) Datum.table[1240]).items;
        TriggerPlacement placement = (TriggerPlacement) items[items.length - eventIndex];
        Animator activator = (Animator) placement.child;
        ProximityTrigger trigger = (ProximityTrigger) ProximityTrigger.INSTANCE.copy();
        AnimatedMesh icon = placement.icon;
        String title = placement.title;
        String text = placement.text;
        int style = placement.styleIndex;
        TextTable table;
        if (style == 0) {
            table = null;
        } else {
            table = (TextTable) Datum.table[TextTable.DATA_IDS[style]];
        }
        Animator m = trigger.movement;
        m.copyFrom(activator);
        m.playFrom(activator.clipIndex, 0);
        LevelResultScreen indicator = trigger.indicator;
        indicator.setup(icon, title, text, table);
        trigger.nearby = false;
        indicator.setOpen(true);
        if (!trigger.nearby) {
            trigger.nearby = true;
            indicator.layout();
            instance.dialog = indicator;
        }
        setPaused(true, false);
    }

    @Override
    public final void configurationChanged() {
        // Touch controls need feature 5 and UiTheme.touchUi without feature 12; the
        // non-short-circuit & evaluates all three.
        touchControls = !Platform.hasFeature(12) & (Platform.hasFeature(5) & UiTheme.touchUi);
        super.configurationChanged();
    }

    @Override
    public final void onSizeChanged() {
        // The HUD row sits 40 pixels above the bottom, and scrollTarget centres shown items of 60
        // pixels: width 800 with 3 shown gives (800 - 180 + 60) / 2 = 340, in 16.16. resetCamera
        // parks the camera until the next update follows the hero again.
        int width = screenWidth = GameHost.viewportWidth;
        int height = screenHeight = GameHost.viewportHeight;
        ScoreHud hud = overlay;
        hud.rowY = height - 40;
        hud.scrollTarget = (width - hud.shown * 60 + 60) / 2 << 16;
        background.rescale();
        LevelResultScreen dlg = dialog;
        if (dlg != null) {
            dlg.layout();
        }
        resetCamera();
    }

    /**
     * Any widget event is routed by its eventId; the event type and data are ignored.
     */
    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        if (source instanceof Widget) {
            handleAction(((Widget) source).eventId);
        }
    }

    @Override
    public final void onExit() {
    }

    /**
     * During play, codes below 32 set held bits on the hero and queue actions. A press while
     * paused, or of code 1 or 2, is only remembered for its release.
     */
    @Override
    public final void keyPressed(int mask, int code) {
        if (state != 1) {
            return;
        }
        if (!paused && code != 1 && code != 2) {
            Hero player = input;
            if (code < 32) {
                int pendingInputActions = time;
                int inputBit = 1 << code;
                player.inputFlags = player.inputFlags | inputBit;
                player.pendingFlags = inputBit;
                player.pendingActions = 0;
                // A double tap is a press of the same code that was last released, within 1056
                // time units (4 cycles). Only bit 3 qualifies, plus bits 11 and 12 when mask is 6
                // (6152). For example, code 3 released at time 5000 and pressed again at 5600
                // gives pendingActions 8.
                int dt = pendingInputActions - player.verticalTimer;
                if (player.cooldownTimer == code && dt < 1056 && ((mask == 6 ? 6152 : 8) & inputBit) != 0) {
                    player.pendingActions = inputBit;
                }
                int lvlChangeActionFlag = 2048;
                switch (code) {
                    case 4:
                        // Code 4 queues 4096 when the hero faces right (direction at least 0) and
                        // 2048 otherwise; 7 and 8 queue those bits directly.
                        player.pendingActions = player.pendingActions | (player.direction >= 0 ? 4096 : lvlChangeActionFlag);
                        break;
                    case 7:
                        player.pendingActions = player.pendingActions | 2048;
                        break;
                    case 8:
                        player.pendingActions = player.pendingActions | 4096;
                        break;
                }
            }
            return;
        }
        lastKey = code & 2047;
    }

    /**
     * A release matching lastKey resolves it. While paused, codes below 32, 65..90 and 44 unpause;
     * otherwise code 1 pauses with the overlay and code 2 opens the quit dialog. Other releases
     * during play clear the held bit and record the code and time for the double-tap test.
     */
    @Override
    public final void keyReleased(int mask, int code) {
        int pressedKey = lastKey;
        if (pressedKey != -1) {
            int keyCode = code & 2047;
            boolean dismissPause = keyCode == pressedKey;
            lastKey = -1;
            if (!dismissPause) {
                return;
            }
            if (paused) {
                if (keyCode < 32 || keyCode >= 65 && keyCode <= 90 || keyCode == 44) {
                    setPaused(false, false);
                }
                return;
            }
            if (keyCode == 1) {
                setPaused(true, true);
                return;
            }
            if (keyCode == 2) {
                quitGame();
            }
            return;
        }
        if (state == 1) {
            Hero player = input;
            if (code < 32) {
                int pendingInputActions = time;
                player.inputFlags &= ~(1 << code);
                player.cooldownTimer = code;
                player.verticalTimer = pendingInputActions;
            }
        }
    }

    /**
     * Pauses with the overlay only during play, so a finished level or an open quit dialog is left
     * as it is.
     */
    @Override
    public final void onPause() {
        if (state == 1) {
            setPaused(true, true);
        }
    }

    /**
     * Opens the quit dialog; the call is ignored while the dialog is already up.
     */
    @Override
    public final void onBack() {
        quitGame();
    }

    public final void onStart() {
        MainActivity mainActivity = Platform.activity;
    }

    /**
     * Adds the frame's time units and derives cycle and speed from the total, so the cycle count
     * does not drift with frame length. For example, time 7920 gives cycle 30.
     */
    public final void tick() {
        if (paused) {
            return;
        }
        int frameTime = GameHost.touchCounter;
        int t = time + frameTime;
        int newCycle = (30 * t) / 7920;
        int spawnRemainder = (frameTime << 16) / 264;
        time = t;
        cycle = newCycle;
        speed = spawnRemainder;
        frameTicks = frameTime;
    }

    /**
     * Registers this object as instance and reads the fallback spawn table ids; this must run
     * before startLevel.
     */
    @Override
    public final void readDatum(BitStreamReader reader) {
        instance = this;
        fallbackTables = reader.readShortArray();
    }

    /**
     * Draws the background, then the world under the camera translation, then screen-space
     * controls, HUD, dialog and pause overlay, in that order.
     */
    @Override
    public final void render() {
        ScaledBackground bg = background;
        GameRegistry.clear(bg.clearColor);
        // Grows as the camera rises above its lowest position.
        int worldY = maxCameraY - cameraY;
        // The far layer's parallax offset wraps modulo fixedScale, relying on the horizontal
        // repeat set in startLevel; 1.5258789E-5 is 1/65536, turning 16.16 values into pixels.
        int mod = AppUtil.fixedMultiply(cameraX, bg.farParallax) % bg.fixedScale;
        int y1 = (bg.offsetX << 16) + worldY;
        Transform2D transform2D0 = bg.scaleVector;
        transform2D0.m02 = -mod * 1.5258789E-5f;
        transform2D0.m12 = y1 * 1.5258789E-5f;
        GameRegistry.setTransform(transform2D0);
        boolean savedFlags = GameRegistry.setFiltering(bg.scaled);
        GameRegistry.setColor(bg.quadBuffer);
        GameRegistry.setSource(bg.texture);
        GameRegistry.bindVertexBuffer(ScaledBackground.quad, 0);
        GameRegistry.drawQuadAt(0);
        int y1b = AppUtil.fixedMultiply(cameraX, bg.nearParallax);
        int yy1b = cameraY;
        Transform2D transform2D1 = bg.pointA;
        transform2D1.m02 = -y1b * 1.5258789E-5f;
        transform2D1.m12 = -yy1b * 1.5258789E-5f;
        bg.topLayer.drawLayer(transform2D1, y1b);
        bg.bottomLayer.drawLayer(transform2D1, y1b);
        GameRegistry.setFiltering(savedFlags);
        bg.owner.onUpdate();
        GameRegistry.translate(-cameraX, -cameraY);
        // Objects may push sprites with addToBucket while drawing, so the buckets start empty each
        // frame.
        for (int i4 = 0; i4 < 6; i4++) {
            spriteBuckets[i4] = null;
        }
        GameObject object5 = sentinelHead;
        GameObject n2 = sentinelTail.parent;
        // Objects draw newest first. Bucket contents are drawn afterwards in z order, so bucket 5
        // is drawn last.
        while (n2 != object5) {
            n2.draw();
            n2 = n2.parent;
        }
        for (int i5 = 0; i5 < 6; i5++) {
            TransformSprite z1 = spriteBuckets[i5];
            while (z1 != null) {
                z1.onUpdate();
                z1 = z1.parent;
            }
        }
        GameRegistry.flushBatch();
        if (touchControls) {
            Hero player = GameScreen2.input;
            AnimatedMesh shieldMesh = AnimatedMesh.instances[1366];
            ColorState cs = GameHelpers.vecA;
            // Two frames of the same mesh sit 50 pixels apart around player.lastAction, 50 pixels
            // above the bottom. Each gets -1 as its last argument while its resetFlags bit (2048
            // or 4096) is set.
            int shieldX = player.lastAction;
            int shieldY = screenHeight - 50;
            shieldY <<= 16;
            int shieldFlags = player.resetFlags;
            int outlineAngle1 = (shieldFlags & 2048) == 0 ? 1077952576 : -1;
            int outlineAngle2 = ((shieldFlags & 4096) == 0) ? 1077952576 : -1;
            cs.translateX = (shieldX - 25) << 16;
            cs.translateY = shieldY;
            shieldMesh.drawWithState(0, cs, outlineAngle1);
            shieldX += 25;
            cs.translateX = shieldX << 16;
            cs.translateY = shieldY;
            shieldMesh.drawWithState(1, cs, outlineAngle2);
        }
        overlay.paint();
        Widget dlg = dialog;
        if (dlg != null) {
            dlg.paint();
        }
        if (showPauseOverlay) {
            // Flush the world batch so the full-screen sprite covers it.
            GameRegistry.flushBatch();
            Sprites.drawSprite(-1442840576, 0.0f, 0.0f, screenWidth, screenHeight);
            pauseText.draw(screenWidth / 2, screenHeight / 2, 48);
            if (pauseScreen != null) {
                pauseScreen.paint();
            }
        }
    }

    public final void flushSprites() {
    }

    @Override
    public final void onPointerMove(int x, int y) {
    }

    /**
     * A press in the top-left 100x100 corner starts a quit tap: touchState 2 blocks handleTouches,
     * and the HUD highlight takes the input counter.
     */
    @Override
    public final void onPointerDown(int x, int y) {
        if (paused) {
            return;
        }
        if (x < 100 && y < 100) {
            touchState = 2;
            overlay.highlight = GameHost.inputCounter;
        }
    }

    /**
     * Any release while paused unpauses. A corner press released inside the corner opens the quit
     * dialog through handleAction(2); the highlight clears and touchState resets either way.
     */
    @Override
    public final void onPointerUp(int x, int y) {
        if (paused) {
            setPaused(false, false);
            return;
        }
        if (touchState == 2) {
            ScoreHud object30 = overlay;
            object30.highlight = -1;
            if (x < 100 && y < 100) {
                handleAction(touchState);
            }
        }
        touchState = 0;
    }

    /**
     * Directions from axes 0 and 1 and triggers from axes 4 and 5 are merged with flags, with bits
     * 9 and 10 (1536) cleared.
     */
    @Override
    public final int mapGamepadButtons(int[] xsArray, int flags) {
        return (Activity.directionMask(xsArray[0], xsArray[1]) | flags | Activity.triggerMask(xsArray[4], xsArray[5])) & ~1536;
    }

    /**
     * A low byte with a table entry returns that entry, so a code with low byte 96 returns 2. Low
     * bytes with no entry, or of 160 and above, return the code unchanged, high bits included.
     */
    @Override
    public final int translateKey(int code) {
        int index = code & 255;
        byte mapped = index < typeTable.length ? typeTable[index] : 0;
        // all ones when the table has no entry, so the code passes through unchanged
        int passThrough = mapped - 1 >> 31;
        return mapped & ~passThrough | code & passThrough;
    }
}
