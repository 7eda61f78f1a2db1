/*
 * Runs the world-map layer of the game. It tracks the player's marker, the camera, map locations,
 * roaming encounters and quest movers, and turns touch, key and gamepad input into panning, target
 * selection and travel. Travel sets state 3, and update() interpolates the marker and camera until
 * newStage() resolves the arrival into a battle, an encounter prompt, a shop, a script or quest
 * progress. Scripts are stacks of records that continueScript() runs until a dialog or screen
 * needs input; it resumes from onCommand, onChildClosed or onResume. The state field ties these
 * paths together: 0 before resetView, 1 results shown, 2 idle, 3 moving, 4 script running, 5
 * waiting on an intro screen. save() and load() write and read the whole map progress in one fixed
 * field order.
 */
package app.game;

import app.signin.GoogleSignInHelper;
import app.menu.GameCenterMenu;
import billing.BillingService;
import app.util.AppUtil;
import game.assets.FontGlyphs;
import game.assets.TextLayout;
import game.assets.TextBlock;
import game.render.BoundingBox;
import game.render.ColorState;
import game.render.ColorValue;
import app.mesh.AnimatedMesh;
import app.mesh.AnimationSet;
import mojo.Activity;
import mojo.Assets;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;
import mojo.Actor;
import mojo.Platform;
import mojo.GameRegistry;
import mojo.ScreenTransition;
import mojo.ShaderState;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.PurchaseTransaction;
import app.menu.PurchaseScreen;
import app.menu.TextTable;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.AnchorLayout;
import ui.widget.Slider;
import ui.widget.LayoutParams;
import ui.widget.TextLabel;
import ui.widget.Widget;
import app.util2.ByteBuffer2;
import app.util2.ObjectStack;
import app.util2.TextBuilder;

import net.hexage.reaper.MainActivity;

public final class GameController extends BaseScreen {
    /**
     * Static handle set in readDatum. update, updateQuests and keyPressed reach the controller
     * through it instead of through this.
     */
    public static GameController      instance;
    /**
     * Becomes true once a drag passes dragThreshold. While it is set, pointer moves pan the
     * camera, and pointer-up turns the last step into a fling instead of a selection.
     */
    public boolean                    dragging;
    /**
     * True while moveTo travels at speed 30, the retreat after a lost battle. It stops update from
     * intercepting encounters on the way and stops newStage from starting battles or spawning
     * events.
     */
    public boolean                    returning;
    /**
     * Drag distance in screen pixels before a touch counts as a pan. initUi derives it from the
     * display scale.
     */
    public int                        dragThreshold;
    public HudPanel                   hudPanel;
    public int                        lastDragTime;
    /**
     * A slot handle from AppUtil.allocateSlot, not an amount. The slot holds experience earned but
     * not yet credited, and update drains it into the player a little each frame.
     */
    public int                        pendingXp;
    public boolean                    battleWon;
    /**
     * Camera fling velocity in 16.16 fixed point. update moves the camera by it each frame and
     * decays it by friction.
     */
    public int                        velocityX;
    public ResultScreen               resultScreen;
    public int                        velocityY;
    public UnitMover                  currentMover;
    public int                        dragStartX;
    public int                        dragStartY;
    /**
     * Velocity of the most recent drag step. onPointerUp copies it into velocityX/velocityY only
     * when the finger lifts soon after moving.
     */
    public int                        velX;
    public int                        velY;
    public boolean                    scriptRunning;
    /**
     * When set, a script that runs out restores the target panel and buttons and checks location
     * events again. continueScript reads it.
     */
    public boolean                    restoreAfterScript;
    public Actor                      mapModel;
    public TileBatch                  tileBatch;
    public boolean                    showMap;
    public Animator                   targetMarker;
    public boolean                    ratingPending;
    /**
     * Player marker position in 16.16 fixed-point map pixels. It is interpolated during travel and
     * read by newStage and compare.
     */
    public int                        markerX;
    /**
     * Slot handle whose value packs the bought tier in the low four bits and the pass flag in bit
     * 0x10. getTier, setTier, save and the purchase handler read or write it.
     */
    public int                        tierHandle;
    public int                        markerY;
    /**
     * Bit 1 is set when a battle ended with the hero dead, bit 2 when the hero was invulnerable.
     * Both are saved and feed updateAchievements and load's tutorial check.
     */
    public int                        achievementFlags;
    /**
     * What the marker stands on: a map location, an encounter, or the shared dummyTarget returned
     * by locationAt.
     */
    public EntityDef                  location;
    public int                        totalGold;
    public Animator                   playerMarker;
    public int                        totalKills;
    public int                        winStreak;
    /**
     * Sum of travelled legs longer than 160 pixels. Encounter stamps, random-encounter expiry and
     * one achievement are measured in it.
     */
    public int                        totalDistance;
    public EntityDef                  selected;
    /**
     * Game clock that battles and travel advance. Shops restock against it, and
     * checkLocationEvents fires at most once per value.
     */
    public int                        turn;
    public EntityDef                  dummyTarget;
    public int                        lastTurn;
    public FocusContainer             root;
    /**
     * The hint or level-cap dialog that sent the player to the store. onResume closes it through
     * onChildClosed once the store hands control back.
     */
    public MenuScreen2               pendingDialog;
    /**
     * Becomes 1 when a touch lands on a widget holding focus. Map panning and scrolling then
     * ignore the touch, and its release is routed to root.
     */
    public int                        uiTouchState;
    public boolean                    dirty;
    public TitleLabel                 backButton;
    public long                       saveTime;
    public TitleLabel                 cycleButton;
    /**
     * The random 32-bit key that the latest save() used to mask the buffer.
     */
    public int                        saveKey;
    public PopupLocationInfo          cursor;
    public long                       lastSaveTime;
    public BlankWidget                  buttonLink;
    public TextLabel                 nextButton;
    public boolean                    loadPending;
    public TextLabel                 questButton;
    public TextLabel                 travelButton;
    public PurchaseScreen             loadDialog;
    public TextLabel                 combatButton;
    /**
     * Next position in cycleList. -1 makes cycleTargets rebuild the list from the quests.
     */
    public int                        cycleIndex;
    public TextLabel                 shopButton;
    public String                     cycleMessage;
    public TextLabel                 fortuneButton;
    /**
     * Event id that the confirm key runs. setButtonVisible sets it and hideControls clears it to
     * -1.
     */
    public int                        defaultAction;
    public MenuScreen2               levelCapDialog;
    public int                        maxLabelWidth;
    public MenuScreen2               upgradeHintDialog;
    public ItemList                   worldMap;
    public ListMenuWidget             scriptDialog;
    public int                        encounterDistance;
    public StatusBarView            targetInfo;
    public int                        encounterBaseChance;
    public Slider                     encounterDialog;
    public int                        encounterChanceScale;
    public MessageLog                 messageLog;
    public SpriteData[]          encounters;
    /**
     * Number of choices collected for the script dialog. 0 means a plain message that just
     * continues the script.
     */
    public int                        slotCount;
    public StageRecord[]              shops;
    public UiTheme[]                  fortuneTellers;
    public EntityDef[]                locations;
    /**
     * Screen mode: 0 awaiting resetView, 1 battle results shown, 2 idle on the map, 3 marker
     * moving, 4 script running, 5 intro screen open.
     */
    public int                        state;
    public int[]                      encounterWeights;
    public int                        screenWidth;
    public SpriteData[]          encounterCandidates;
    public int                        screenHeight;
    public int                        cameraStartX;
    public int                        cameraX;
    public int                        cameraStartY;
    public int                        cameraY;
    public int                        moveDistance;
    /**
     * Viewport width in 16.16 fixed point. Together with viewHeightFixed it bounds and centres the
     * camera.
     */
    public int                        viewWidthFixed;
    public int                        moveDuration;
    public int                        viewHeightFixed;
    /**
     * Travel clock for the current move. moveTo starts it at minus one frame so the first update
     * lands on zero.
     */
    public int                        moveElapsed;
    public int                        maxCameraX;
    public EntityDef                  moveOrigin;
    public int                        maxCameraY;
    public EntityDef                  moveGoal;
    public final ColorState           mapTransform  = new ColorState();
    public final ObjectStack          movers        = new ObjectStack();
    public final ObjectStack          activeMovers  = new ObjectStack();
    /**
     * Choice records of the open script dialog, at most four.
     */
    public final GroupDatum[]         scriptSlots   = new GroupDatum[4];
    public final ObjectStack          monsters      = new ObjectStack();
    public final ResourceGrowth         battleParams  = new ResourceGrowth();
    /**
     * Outer scripts parked by nested runScript calls. continueScript pops the next one when the
     * inner script runs out.
     */
    public final ObjectStack          scriptStack   = new ObjectStack(8);
    public ObjectStack                script        = new ObjectStack(16);
    public final LevelProgress          playerState   = new LevelProgress();
    public final ByteBuffer2          saveBuffer;
    public final ByteBuffer2          loadBuffer;
    /**
     * Targets for the cycle button, built by cycleTargets and reused until cycleIndex is reset to
     * -1.
     */
    public final ObjectStack          cycleList;

    public GameController() {
        // Both buffers start with 4096 bytes. save fills saveBuffer, and onCloudData copies
        // incoming data into loadBuffer for onFocus to read.
        saveBuffer = new ByteBuffer2(4096);
        loadBuffer = new ByteBuffer2(4096);
        cycleList = new ObjectStack();
    }

    // replaces $1 and $2 in the format with the two numbers
    public static String formatMessage(String format, int first, int second) {
        // Only two arguments exist, so $3 to $9 are consumed but print nothing. For example, "Lv
        // $1 of $2" with 3 and 5 gives "Lv 3 of 5".
        String[] args = {String.valueOf(first), String.valueOf(second)};
        // The shared builder is reset here, so text a caller kept in it is lost once this returns.
        TextBuilder text = GameHelpers.textureCache;
        int start = 0;
        text.length = 0;
        // 36 is '$'. Without any '$' the format is copied whole in the else branch.
        int index = format.indexOf(36);
        if (index != -1) {
            int length = format.length();
            while (index != -1) {
                int next = index + 1;
                // A '$' as the last character has nothing after it. The loop stops and the tail
                // copy below keeps the '$' literally.
                if (next >= length) {
                    break;
                }
                int digit = format.charAt(next);
                // 49 to 57 are the characters '1' to '9'. Subtracting 49 turns '1' into argument
                // index 0.
                if (digit >= 49 && digit <= 57) {
                    if (index > start) {
                        text.appendRange(format, start, index);
                    }
                    digit -= 49;
                    String arg;
                    if (digit < 2) {
                        arg = args[digit];
                    } else {
                        arg = null;
                    }
                    if (arg != null) {
                        text.appendObject(arg.toString());
                    }
                    // Skip both the '$' and its digit. The next copy starts right after the
                    // placeholder.
                    start = index + 2;
                    index = format.indexOf(36, start);
                    continue;
                }
                // A '$' followed by a non-digit stays in the text, because start is not moved past
                // it.
                index = format.indexOf(36, next);
            }
            if (start < length) {
                text.appendRange(format, start, length);
            }
        } else {
            text.appendObject(format);
        }
        return text.toString();
    }

    public static int parseTier(String name) {
        // Reads the single digit after "tier". "tier3" gives 3, "tier31" also gives 3, and a
        // missing or non-digit fifth character gives -1. getUpgradeSku builds names of this form.
        if (name.startsWith("tier") && name.length() >= 5) {
            char digit = name.charAt(4);
            if (digit >= '0' && digit <= '9') {
                return digit - 48;
            }
        }
        return -1;
    }

    public final void showTargetInfo(EntityDef target) {
        // Detach first so the panel is never in root twice. It is re-inserted at index 0 at the
        // end.
        targetInfo.detach();
        StatusBarView panel = targetInfo;
        boolean empty;
        if (target != null) {
            if (target.visible) {
                empty = false;
            } else {
                empty = true;
            }
        } else {
            empty = true;
        }
        // The panel stays attached when hidden, and its height falls back to minHeight.
        panel.hidden = empty;
        int height = panel.iconSize = panel.minHeight;
        if (!empty) {
            short spriteId = target.spriteId;
            panel.icon = AnimatedMesh.instances[spriteId];
            String name = target.name;
            TextBlock title = panel.primaryLabel;
            title.setText(0, name);
            // Height is title plus 45, plus the wrapped body and 4 more. iconSize takes the larger
            // of this and minHeight, and layout() uses iconSize as the panel height.
            int textHeight = title.getHeight() + 45;
            String description = target.description;
            int length = description.length();
            TextBlock body = panel.secondaryLabel;
            if (length > 0) {
                int margin = UiTheme.padding + 5;
                // Body wrap width is the viewport minus 5 pixels beyond the theme padding on each
                // side, 72 for the icon and the button column indent. Example: 800 wide, padding
                // 10, indent 100 gives 800 - 30 - 72 - 100 = 598.
                int width = GameHost.viewportWidth - margin * 2 - 72 - panel.indent;
                body.setText(0, body.source.wrapText(width, description));
                textHeight += body.getHeight() + 4;
            } else {
                body.setText(0, "");
            }
            panel.iconSize = Math.max(height, textHeight);
            // With a body, the title sits 20 pixels down. Without one, it is centred vertically in
            // the panel.
            panel.gap = body.getHeight() > 0 ? 20 : (panel.iconSize - title.getHeight()) / 2;
        }
        // insert the panel as the first child so it is drawn below the other widgets
        Container container = root;
        Widget widget = targetInfo;
        // Children shift up one slot so targetInfo lands at index 0, ahead of every other widget.
        container.ensureCapacity(container.childCount + 1);
        int count = container.childCount;
        if (count > 0) {
            Widget[] children = container.children;
            MainActivity mainActivity = Platform.activity;
            System.arraycopy(children, 0, children, 1, count);
        }
        container.children[0] = widget;
        container.childCount++;
        widget.container = container;
    }

    public final void openShop(StageRecord shop) {
        // Restocking happens on entry: once the turn passes restockTurn, the next restock is due
        // 12 turns later. Example: turn 5 with restockTurn 0 refills the six item slots and sets
        // restockTurn to 17.
        hideControls();
        int restockTurn = turn;
        if (restockTurn > shop.restockTurn) {
            restockTurn += 12;
            shop.restockTurn = restockTurn;
            SelectionTable table = shop.config;
            short[] items = shop.stats;
            table.fillSequence(playerState, 1, items);
        }
        ShopScreen screen = ShopScreen.instance();
        screen.open(this, shop);
        openChild(screen);
    }

    public final void openSkillDialog(boolean levelUp) {
        hideControls();
        MenuScreen screen = MenuScreen.getInstance();
        // String 17 titles the dialog after a level-up, string 16 otherwise. Body string 15 is
        // shared.
        screen.openScreen(this, TextTable.getString(levelUp ? 17 : 16, 0), TextTable.getString(15, 0));
        openChild(screen);
    }

    public final void startBattle(NetworkEntity encounter) {
        // The encounter gets the current totalDistance as its stamp. newStage expires random
        // encounters 1500 past the stamp, and travelTo keeps an encounter's onward target only
        // while the stamp still matches.
        markDirty();
        hideControls();
        encounter.stamp = totalDistance;
        EntityRecord event = encounter.getEvent();
        LevelProgress player = playerState;
        int level = AppUtil.getSlotValue(player.mode);
        short[] weights = event.indices;
        // Power is read from the event's table at the player level. A missing or empty table gives
        // 0.
        int power = weights != null && weights.length != 0 ? AppUtil.interpolateTable(weights, event.width, event.effect, level) : 0;
        // Map tile samples at the current difficulty scale power by a percentage and shift the
        // enemy level. Example: sample 20 and power 50 give 120 * 50 / 100 = 60. The reward is
        // timeout percent of that, and the enemy level is never below 0.
        int scaledPower = (player.map.sampleTile(player.level, 1) + 100) * power / 100;
        int enemyLevel = Math.max(player.map.sampleTile(player.level, 0) + level + event.layer, 0);
        int reward = event.timeout * scaledPower / 100;
        ResourceGrowth params = this.battleParams;
        params.rateId = level;
        params.timer = enemyLevel;
        params.current = reward;
        params.total = scaledPower;
        // The encounter's seed and history are handed to the battle, so a retried encounter can
        // replay. onResultClosed reseeds after eight losses.
        params.accumulator = encounter.seed;
        params.icon = encounter.history;
        params.applyGrowth();
        GameScreen2 battle = GameScreen2.instance;
        Board battleDef = event.sheet;
        // Mode 0 marks a map battle. layout(score, gold, ...) branches on this when the battle
        // reports back.
        GameScreen2.gameMode = 0;
        battle.startLevel(this, battleDef, params);
        GameApp.instance.attachActivity(GameScreen2.instance);
    }

    @Override
    public final void onResume() {
        if (mapModel == null) {
            if (GameApp.started) {
                mapModel = Assets.load(1064);
                ColorState transform = mapTransform;
                transform.scaleX = 131072;
                transform.skewY = 0;
                transform.skewX = 0;
                transform.scaleY = 131072;
            } else {
                mapModel = Assets.load(1063);
            }
        }
        int current = state;
        // State 0 rebuilds the view after a new game or load. State 5 means an intro screen from a
        // script has closed, so the script resumes. Otherwise a store visit from a dialog is
        // finished, and that dialog is closed.
        if (current == 0) {
            resetView();
        } else if (current == 5) {
            state = 4;
            continueScript();
        } else {
            MenuScreen2 dialog = pendingDialog;
            if (dialog != null) {
                onChildClosed(dialog);
                pendingDialog = null;
            }
        }
    }

    public final void runScript(BaseRecord[] actions, boolean nested) {
        // The running state is set before the records are queued, so update and onChildClosed
        // treat the map as busy.
        state = 4;
        ObjectStack stack = scriptStack;
        // Nested runs park the current script on scriptStack, to be resumed when the new list is
        // exhausted. A plain run drops both the current script and everything parked.
        if (nested) {
            stack.push(script);
            (script = new ObjectStack(actions.length)).pushAll(actions.length, actions);
        } else {
            stack.clear();
            script.clear();
            script.pushAll(actions.length, actions);
        }
        // When called from inside continueScript, the running loop picks up the replaced script
        // itself, so only an outside call starts the loop.
        if (!scriptRunning) {
            continueScript();
        }
    }

    @Override
    public final boolean handleTouches(int previous, int current, int[] xs, int[] ys) {
        // previous and current are bit masks of pressed pointers. changed holds the bits that went
        // down or up this event.
        int changed = previous ^ current;
        // Exactly one pointer was involved in both masks: down when it is new, move when it was
        // held, up when the mask is now empty.
        if (Integer.bitCount(current | previous) == 1) {
            if (current != 0) {
                int index = Integer.numberOfTrailingZeros(current);
                int x = xs[index];
                int y = ys[index];
                if (previous == 0) {
                    onPointerDown(x, y);
                } else {
                    onPointerMove(x, y);
                }
            } else {
                int index = Integer.numberOfTrailingZeros(changed);
                onPointerUp(xs[index], ys[index]);
            }
        } else if ((~current & changed) != 0) {
            if (current == 0) {
                int index = Integer.numberOfTrailingZeros(changed);
                onPointerUp(xs[index], ys[index]);
            } else if (Integer.bitCount(current) == 1) {
                int index = Integer.numberOfTrailingZeros(current);
                int x = xs[index];
                int y = ys[index];
                onPointerUp(x, y);
                onPointerDown(x, y);
            }
        }
        return true;
    }

    public final void enterCombat() {
        // Mode 1 is a separate battle with no reward and a fixed definition. Its result branch in
        // layout only grants gold in one narrow case.
        LevelProgress player = playerState;
        int level = AppUtil.getSlotValue(player.mode);
        ResourceGrowth params = this.battleParams;
        params.rateId = level;
        params.timer = AppUtil.getSlotValue(player.mode);
        params.current = 0;
        params.total = 0;
        MainActivity mainActivity = Platform.activity;
        params.accumulator = System.currentTimeMillis();
        params.icon = null;
        GameScreen2 battle = GameScreen2.instance;
        Board battleDef = (Board) Datum.table[571];
        GameScreen2.gameMode = 1;
        battle.startLevel(this, battleDef, params);
        int configFlags = Platform.flags;
        // Depending on platform features, a shared TapZoneOverlay becomes the battle's pause
        // screen. It is created once and reused.
        if (!Platform.hasFeature(3) && (!Platform.hasFeature(4) || Platform.hasFeature(5))) {
            if (TapZoneOverlay.instance == null) {
                TapZoneOverlay.instance = new TapZoneOverlay();
            }
            battle.pauseScreen = TapZoneOverlay.instance;
        }
        GameScreen2.instance.parent = this;
    }

    @Override
    public final void update() {
        root.onDetach();
        // In idle state the gamepad cursor moves while it is shown. visibleUntil is a deadline on
        // the GameHelpers.scaledHeight() clock, pushed 120 units ahead by any stick input.
        if (state == 2) {
            PopupLocationInfo pointer = cursor;
            if (GameHelpers.scaledHeight() < pointer.visibleUntil) {
                ((Animator) pointer.sprite).advance();
                int axisX = pointer.axisX;
                int axisY = pointer.axisY;
                int lengthX = AppUtil.fixedMultiply(axisX, axisX);
                int lengthSq = AppUtil.fixedMultiply(axisY, axisY) + lengthX;
                if (lengthSq != 0) {
                    pointer.visibleUntil = GameHelpers.scaledHeight() + 120;
                    // A stick length squared under 32768 (0.5 in 16.16) resets the hold time.
                    // Holding longer ramps the speed from 8 to 30 over 7920 time units.
                    if (lengthSq < 32768) {
                        pointer.holdTime = 0;
                    } else {
                        pointer.holdTime += GameHost.touchCounter;
                    }
                    int speed = AppUtil.lerpInt(8, 30, Math.min(pointer.holdTime, 7920), 7920);
                    // Frame time divided by 264 as a 16.16 factor, so motion scales with the frame
                    // delta. A delta of 264 gives exactly 1.0.
                    int frameStep = (GameHost.touchCounter << 16) / 264;
                    int deltaX = AppUtil.fixedMultiply(frameStep, axisX * speed);
                    int deltaY = AppUtil.fixedMultiply(frameStep, speed * axisY);
                    // The cursor is kept inside the viewport, except for a 128-pixel strip at the
                    // bottom where the target panel sits.
                    int maxY = GameHost.viewportHeight - 128 << 16;
                    pointer.x = AppUtil.clampInt(pointer.x + deltaX, 0, GameHost.viewportWidth << 16);
                    int y = pointer.y = AppUtil.clampInt(pointer.y + deltaY, 0, maxY);
                    ((Animator) pointer.sprite).setPosition(pointer.x, y);
                    GameController controller = GameController.instance;
                    // The camera velocity is set opposite to the cursor step. The camera code
                    // below subtracts it, so the view follows the cursor.
                    controller.velocityX = -deltaX;
                    controller.velocityY = -deltaY;
                }
            }
        }
        TextBuilder text = GameHelpers.textureCache;
        int delta = GameHost.touchCounter;
        int step = (delta << 16) / 264;
        moving: {
            if (state != 3) {
                int dx = AppUtil.fixedMultiply(step, velocityX);
                int dy = AppUtil.fixedMultiply(step, velocityY);
                cameraX = AppUtil.clampInt(cameraX - dx, 0, this.maxCameraX);
                this.cameraY = AppUtil.clampInt(this.cameraY - dy, 0, maxCameraY);
                // Friction removes at most half a pixel of velocity per 264 units. Example: step
                // 1.0 and velocity 3.0 give dx 3.0, clamp(-3, -0.5, 0.5) = -0.5, so the velocity
                // becomes 2.5.
                int friction = AppUtil.fixedMultiply(step, 32768);
                int oldX = velocityX;
                int negative = -friction;
                velocityX = AppUtil.clampInt(-dx, negative, friction) + oldX;
                int oldY = velocityY;
                velocityY = AppUtil.clampInt(-dy, negative, friction) + oldY;
            } else {
                // moveElapsed keeps growing past moveDuration, and the arrival check below depends
                // on that. Only the interpolation factor is capped.
                int elapsed = Math.min(moveElapsed += delta, moveDuration);
                EntityDef origin = this.moveOrigin;
                EntityDef goal = this.moveGoal;
                long startX = origin.x << 16;
                long endX = goal.x << 16;
                long progress = elapsed;
                markerX = (int) AppUtil.lerpLong(startX, endX, progress, moveDuration);
                markerY = (int) AppUtil.lerpLong(origin.y << 16, goal.y << 16, progress, moveDuration);
                // The camera heads for the goal centred horizontally and a third of the way down
                // the view.
                int targetX = AppUtil.clampInt((goal.x << 16) - viewWidthFixed / 2, 0, this.maxCameraX);
                // Adding 32768 (half a pixel) before the floor below makes the vertical target
                // round to the nearest pixel.
                int targetY = AppUtil.clampInt((goal.y << 16) - this.viewHeightFixed / 3, 0, maxCameraY) + 32768;
                // round the camera target down to a whole pixel
                if ((0xffff & targetY) != 0) {
                    if (targetY < 0) {
                        targetY = -(-targetY & ~0xffff) - 65536;
                    } else {
                        targetY &= ~0xffff;
                    }
                }
                cameraX = (int) AppUtil.lerpLong(cameraStartX, targetX, progress, moveDuration);
                this.cameraY = (int) AppUtil.lerpLong(cameraStartY, targetY, progress, moveDuration);
                // While moving forward, any visible encounter within 23 pixels of the marker (529
                // is 23 squared) stops the move. It must not be at the origin, must not be the
                // goal, and must have an event.
                if (!returning) {
                    int px = markerX >> 16;
                    int py = markerY >> 16;
                    ObjectStack list = this.monsters;
                    int size = list.size;
                    int i = 0;
                    NetworkEntity found;
                    while (true) {
                        if (i >= size) {
                            found = null;
                            break;
                        }
                        found = (NetworkEntity) list.elements[i];
                        if (found.visible) {
                            int offsetX = px - found.x;
                            int offsetY = py - found.y;
                            if (offsetY * offsetY + offsetX * offsetX < 529) {
                                break;
                            }
                        }
                        i++;
                    }
                    if (found != null && (found.x != origin.x || found.y != origin.y) && found != goal && found.getEvent() != null) {
                        state = 2;
                        location = found;
                        // The encounter remembers where the player was heading and where they came
                        // from. Winning continues to next, and losing retreats to origin, through
                        // onResultClosed.
                        found.next = goal;
                        found.origin = origin;
                        showEncounterIntro(found);
                        // Leaving the block skips the arrival check, so newStage does not run for
                        // the interrupted move.
                        break moving;
                    }
                }
                // Strictly greater: the marker sits on the goal for one frame before arrival is
                // processed.
                if (moveElapsed > moveDuration) {
                    state = 2;
                    location = goal;
                    newStage();
                }
            }
        }
        int pending = AppUtil.getSlotValue(pendingXp);
        // Experience is not credited while results are shown. Each frame adds at most step times
        // 1/64 of the current level span. A level-up adds a point to player.counter, which
        // checkSkillPoints reads.
        if (state != 1 && pending > 0) {
            LevelProgress player = playerState;
            int gained = Math.min(pending, Math.round(step / 65536.0F * ((player.currentMax - player.currentMin) / 64)));
            if (player.advanceTo(gained)) {
                AppUtil.addToSlot(player.counter, 1);
                SoundEffect.playRandomVariant(1188);
            }
            pending -= gained;
            AppUtil.setSlotValue(pendingXp, pending);
        }
        // Autosave waits until the map is idle, the experience is fully credited and no child
        // screen is open. Then it saves, reports achievements and hands the state to GameApp.
        if (dirty && state == 2 && pending == 0 && !childOpen) {
            dirty = false;
            save();
            updateAchievements();
            GameApp.instance2.persistState();
            GameApp.instance2.sendSaveData();
        }
        if (loadPending) {
            PurchaseScreen dialog = this.loadDialog;
            if (dialog != null && state == 2 && !childOpen) {
                Activity current = GameHost.instance.activity;
                ScreenTransition transition = GameHost.transition;
                // The cloud-load prompt opens only when this screen is the active activity, or the
                // incoming one during a transition.
                if ((current == transition ? transition.incoming : current) == this) {
                    openChild(dialog);
                }
            }
        }
    }

    // called when the marker has reached its goal
    public final void newStage() {
        // Each arrival invalidates the cycle list.
        cycleIndex = -1;
        ObjectStack list = this.monsters;
        int i = list.size - 1;
        int removed = 0;
        for (; i >= 0; i--) {
            NetworkEntity encounter = (NetworkEntity) list.elements[i];
            // Encounters without an event are dropped, and so are random ones (mode2 1) whose
            // source is the location just reached. If the player stood on one, location falls back
            // to whatever lies under the marker.
            if (encounter.getEvent() == null || encounter.mode2 == 1 && encounter.source == location) {
                list.removeUnordered(encounter);
                removed |= location == encounter ? 1 : 0;
                encounter.release();
            }
        }
        if (removed != 0) {
            location = locationAt(markerX >> 16, markerY >> 16);
        }
        EntityDef current = location;
        // Arriving on an encounter with an event either shows its intro when still hidden, or
        // starts the fight unless retreating.
        if (current instanceof NetworkEntity) {
            NetworkEntity encounter = (NetworkEntity) current;
            if (encounter.getEvent() == null) {
                location = locationAt(markerX >> 16, markerY >> 16);
            } else {
                if (!encounter.visible) {
                    showEncounterIntro(encounter);
                    return;
                }
                if (!returning) {
                    startBattle(encounter);
                    return;
                }
            }
        }
        if (selected == null) {
            selected = location;
        }
        showTargetInfo(selected);
        updateButtons();
        if (returning) {
            return;
        }
        // Only legs over 160 pixels count toward totalDistance and can expire random encounters.
        // An encounter stamped at 1000 is dropped once the total passes 2500.
        int distance = this.moveDistance;
        if (distance > 160) {
            totalDistance += distance;
            int j = list.size - 1;
            int expired = 0;
            for (; j >= 0; j--) {
                NetworkEntity encounter = (NetworkEntity) list.elements[j];
                if (encounter.mode2 == 1 && encounter.stamp + 1500 < totalDistance) {
                    list.removeUnordered(encounter);
                    expired |= location == encounter ? 1 : 0;
                    encounter.release();
                }
            }
            if (expired != 0) {
                location = locationAt(markerX >> 16, markerY >> 16);
            }
        }
        EntityDef here = location;
        // An arrival event turns into a hidden encounter on this spot. Its origin is itself, so
        // losing keeps the player here instead of retreating.
        EntityRecord event = here.pendingEvent;
        if (event != null) {
            NetworkEntity encounter = spawnEncounter(false, false, moveOrigin, here, event);
            location = encounter;
            encounter.next = moveGoal;
            encounter.origin = encounter;
            showEncounterIntro(encounter);
            return;
        }
        updateQuests();
        // A quest completion may have started a script and left state at 4. Location events only
        // fire while still idle.
        if (state == 2) {
            checkLocationEvents();
        }
    }

    @Override
    public final LevelProgress createScene() {
        return playerState;
    }

    public final void checkLocationEvents() {
        // Guarded by turn, so standing still or returning without a turn passing never re-triggers
        // a shop, script or rating prompt.
        int last = lastTurn;
        int now = turn;
        if (last == now) {
            return;
        }
        lastTurn = now;
        // Priority order: a quest giver here (started only when ready, not already current and no
        // quest active), then a shop, then a fortune teller, then a pending rating request.
        UnitMover mover = findMover(location);
        if (mover != null) {
            if (mover != currentMover && mover.active && mover.state == 2 && activeMovers.isEmpty()) {
                startMover(mover);
            }
            return;
        }
        StageRecord shop = findShop(location);
        if (shop != null) {
            openShop(shop);
            return;
        }
        UiTheme teller = findFortuneTeller(location);
        if (teller != null) {
            hideControls();
            restoreAfterScript = true;
            runScript((BaseRecord[]) teller.payload, false);
            return;
        }
        if (ratingPending && state == 2) {
            ratingPending = false;
            // The rating request is scheduled as command 15 through the game loop. onCommand
            // checks again at that point that the map is idle and on top.
            GameHost.gameLoop.preFrameEvent(31680, this, 15, null);
        }
    }

    @Override
    public final void onChildClosed(Activity child) {
        // Undoes openChild: shows the log, clears childOpen, deactivates the child and makes the
        // controller the active activity again.
        messageLog.visible = true;
        childOpen = false;
        child.setActive(false);
        GameHost.instance.activity = GameController.instance;
        // After the skill screen closes, free-tier players at level 6 or above get an upgrade
        // hint. It returns before the script resume below, which then runs when the hint closes.
        if (child == MenuScreen.getInstance()) {
            int tier = getTier();
            int level = AppUtil.getSlotValue(playerState.mode);
            if (tier == 0 && level >= 6) {
                MenuScreen2 dialog = new MenuScreen2(TextTable.getStrings(18), this);
                this.upgradeHintDialog = dialog;
                String label = dialog.title = TextTable.getString(19, 0);
                TextLabel confirm = dialog.titleLabel;
                if (confirm != null) {
                    confirm.setText(label);
                }
                this.upgradeHintDialog.addListener(this);
                openChild(this.upgradeHintDialog);
                return;
            }
        }
        // With no script pending, the selection's panel and buttons are restored. Otherwise the
        // closed child was part of a script, which continues.
        if (state != 4 && script.isEmpty() && scriptStack.isEmpty()) {
            EntityDef target = selected;
            if (target != null) {
                showTargetInfo(target);
                updateButtons();
            }
        } else {
            continueScript();
        }
    }

    /**
     * A child screen that closes through BaseScreen.setup (the shop, the skill screen, the load
     * prompt) hands control back the same way as through onChildClosed.
     */
    @Override
    public final void setup(Activity child) {
        onChildClosed(child);
    }

    public final boolean checkLevelCap() {
        // Free tier stops at level 10. This opens the cap dialog and returns true, so callers
        // abandon the command; layout also zeroes score and experience in the same condition.
        int tier = getTier();
        int level = AppUtil.getSlotValue(playerState.mode);
        if (tier == 0 && level >= 10) {
            (levelCapDialog = new MenuScreen2(TextTable.getStrings(4), this)).addListener(this);
            openChild(levelCapDialog);
            return true;
        }
        return false;
    }

    public final void markDirty() {
        // saveTime stamps the change. save() copies it to lastSaveTime, and onCloudData compares
        // cloud timestamps against it.
        dirty = true;
        MainActivity mainActivity = Platform.activity;
        saveTime = System.currentTimeMillis();
    }

    public final boolean checkSkillPoints() {
        LevelProgress player = playerState;
        // Unspent skill points exist and the player has a weak slot: the skill dialog opens, and
        // the calling command is abandoned.
        if (AppUtil.getSlotValue(player.counter) > 0 && player.hasWeakSlot()) {
            openSkillDialog(true);
            return true;
        }
        return false;
    }

    @Override
    public final void layout(int score, int gold, int xp, boolean survived, boolean won) {
        int mode = GameScreen2.gameMode;
        LevelProgress player = playerState;
        int zero = 0;
        if (mode == 1) {
            int firstTurnBonus = turn == 1 && AppUtil.getSlotValue(player.dataPos) == 1000 ? 1 : zero;
            if (won && firstTurnBonus != 0) {
                totalGold += gold;
                player.addTime(gold);
                markDirty();
            }
            if (won) {
                SoundEffect.playRandomVariant(1190);
            }
            return;
        }
        disableHud();
        hideControls();
        Hero result = GameScreen2.input;
        // Map battles add gold and kills to the lifetime totals before losses scale the rewards
        // down.
        int kills = result.spawnCounter;
        totalGold += gold;
        totalKills += kills;
        if (result.dead) {
            achievementFlags |= 1;
        }
        if (result.invulnerable) {
            achievementFlags |= 2;
        }
        player.penalties += kills;
        // Difficulty moves +1 on a win, 0 on survival, -2 on defeat. A defeat above 0 drops it by
        // 4, floored at 0. Example: 3 becomes 0, and -1 becomes -3, clamped to minus half the
        // secondary table.
        int change;
        if (won) {
            change = 1;
        } else if (survived) {
            change = 0;
        } else {
            change = -2;
        }
        int difficulty = player.level;
        if (difficulty > 0 && change < 0) {
            difficulty -= 4;
            player.level = Math.max(difficulty, 0);
        } else {
            MapData table = player.map;
            player.level = AppUtil.clampInt(difficulty + change, -table.tilesSecondary.length / 2, table.tilesPrimary.length / 2);
        }
        if (won) {
            player.streak++;
            winStreak++;
            // A win costs 11 turns and a defeat 4. Either way shops and location events see time
            // pass.
            turn += 11;
            SoundEffect.playRandomVariant(1190);
            boolean ratingEnabled = Platform.hasFeature(15);
            if (!ratingPending && ratingEnabled) {
                int tier = getTier();
                int wins = player.streak;
                // A rating request is armed on paid tiers after 15 total wins and a current streak
                // of at least 2. A defeat disarms it.
                if (tier != 0 && wins >= 15 && winStreak >= 2) {
                    ratingPending = true;
                }
            }
        } else {
            player.misses++;
            ratingPending = false;
            // A defeat keeps a tenth of the score and a fifth of the experience, and no gold.
            score /= 10;
            xp /= 5;
            winStreak = 0;
            turn += 4;
            SoundEffect.playRandomVariant(1183);
            gold = 0;
        }
        int tier = getTier();
        int level = AppUtil.getSlotValue(player.mode);
        if (tier == 0 && level >= 10) {
            score = 0;
            xp = 0;
        }
        // State 1 holds the results up. Experience goes into the pending slot, and update only
        // starts crediting it after onResultClosed returns to state 2.
        state = 1;
        battleWon = won;
        AppUtil.setSlotValue(pendingXp, xp);
        resultScreen.showOutcome(won);
        player.reserveBytes(score);
        player.addTime(gold);
        GameCenterMenu.submitScore(0, AppUtil.getSlotValue(player.dataStart));
        TextBuilder text = GameHelpers.textureCache;
        text.length = 0;
        text.appendChar('+');
        text.appendInt(score);
        resultScreen.addLine(Base.NLS("SCORE"), -2031700, text, -2031700);
        if (gold >= 0) {
            text.length = 0;
            text.appendChar('+');
            text.appendInt(gold);
            resultScreen.addLine(Base.NLS("GOLD COLLECTED"), -79296, text, -79296);
        }
        text.length = 0;
        text.appendChar('+');
        text.appendInt(xp);
        resultScreen.addLine(Base.NLS("EXPERIENCE GAINED"), -1, text, -1);
        hideControls();
        resultScreen.detach();
        ResultScreen screen = resultScreen;
        int lines = screen.lineCount;
        // Panel height is 130, plus 14 between lines, plus lineGap per line. Example: 3 lines with
        // lineGap 20 give 130 + 28 + 60 = 218.
        screen.panelHeight = lines > 0 ? 130 + ((lines - 1) * 14 + screen.lineGap * lines) : 130;
        root.add(screen);
        root.setFocused(resultScreen);
        MessageLog log = this.messageLog;
        // The log is emptied and hidden while results show. onResultClosed makes it visible again.
        log.readIndex = 0;
        log.writeIndex = 0;
        log.clock = 0;
        log.visible = false;
        markDirty();
    }

    public final void updateAchievements() {
        GoogleSignInHelper client = Platform.getSignInHelper();
        // Only runs for a signed-in client with flag 3. Every value is capped at that
        // achievement's target before reporting.
        if (client != null && client.signedIn && client.hasFlag(3)) {
            LevelProgress player = playerState;
            int wins = Math.min(player.streak, 3);
            int index = 0;
            client.updateAchievementProgress(0, wins);
            client.updateAchievementProgress(4, Math.min(winStreak, 10));
            // The count starts at -2, so equipped/6 reaches 1 only when all 8 slots are filled.
            // With 7 filled the result is 5/6 = 0.
            int equipped = -2;
            for (int slot = 0; slot < 8; slot++) {
                if (player.getSlot(slot) != 0) {
                    equipped++;
                }
            }
            int complete = Math.min(equipped / 6, 1);
            if (complete == 1) {
                client.updateAchievementProgress(1, complete);
            }
            int best = 0;
            // Best of the first 30 slot values, capped at 5.
            for (; index < 30; index++) {
                best = Math.max(best, player.getSlotValue(index));
            }
            client.updateAchievementProgress(2, Math.min(best, 5));
            if (getTier() > 0) {
                client.updateAchievementProgress(3, 1);
            }
            client.updateAchievementProgress(6, Math.min(totalKills, 1000));
            client.updateAchievementProgress(8, Math.min(totalGold, 300000));
            // Distance is reported in units of 200, capped at 1000.
            client.updateAchievementProgress(7, Math.min(totalDistance / 200, 1000));
            if ((achievementFlags & 2) != 0) {
                client.updateAchievementProgress(9, 1);
            }
            if ((achievementFlags & 1) != 0) {
                client.updateAchievementProgress(5, 1);
            }
        }
    }

    @Override
    public final void onFocus(boolean accepted) {
        boolean no = false;
        // Answer to the cloud-load prompt. Declining just drops the pending copy; accepting
        // replaces the world with the loaded buffer.
        loadPending = false;
        if (!accepted) {
            return;
        }
        newGame(false);
        // The tier is read before and after loading and merged field by field, so a purchase made
        // on this device survives older cloud data. Example: local 0x02 and cloud 0x10 become
        // 0x12.
        int oldTier = AppUtil.getSlotValue(tierHandle);
        load(loadBuffer);
        resetView();
        int previous = getTier();
        int loadedTier = AppUtil.getSlotValue(tierHandle);
        setTier(Math.max(oldTier & 0xf, loadedTier & 0xf), Math.max(oldTier & 0x10, loadedTier & 0x10) != 0 ? true : no);
        int current = getTier();
        // Rewards are granted only for tiers the merge newly reached, then the merged state is
        // written back.
        if (current > previous) {
            applyTierRewards(previous, current);
        }
        save();
    }

    public final void updateButtons() {
        EntityDef target = selected;
        boolean idle = true;
        boolean combat;
        boolean travel;
        if (target != null) {
            // Combat is offered for a visible selected encounter. Travel is offered for any other
            // selection that is not the spot the player stands on.
            if (target instanceof NetworkEntity && target.visible) {
                combat = true;
            } else {
                combat = false;
            }
            if (!combat && target != location) {
                travel = true;
            } else {
                travel = false;
            }
        } else {
            travel = false;
            combat = false;
        }
        EntityDef here = location;
        NetworkEntity encounter = findEncounterAt(here.x, here.y);
        int blocked;
        boolean quest;
        boolean shop;
        boolean fortune;
        check: {
            // While an encounter blocks the current spot and is not the selection, only travel or
            // combat toward targets from a reachable source stay allowed. blocked also hides Next.
            if (encounter != null && selected != encounter) {
                EntityDef source = encounter.source;
                combat &= source != null && source.reachable;
                travel &= source != null && source.reachable;
                blocked = 1;
                quest = false;
                shop = false;
                fortune = false;
            } else {
                if (!combat) {
                    EntityDef chosen = selected;
                    EntityDef current = location;
                    if (chosen == current) {
                        UnitMover mover = findMover(current);
                        UnitMover tutorial = (UnitMover) Datum.table[1040];
                        // Quest is offered when the giver here is ready and no quest is active, or
                        // when the giver is the table's entry 1040. Shop and fortune are offered
                        // only when quest is not.
                        if (mover != null && mover.state == 2 && (activeMovers.isEmpty() || mover == tutorial)) {
                            quest = true;
                        } else {
                            quest = false;
                        }
                        if (!quest && findShop(location) != null) {
                            shop = true;
                        } else {
                            shop = false;
                        }
                        if (!quest && findFortuneTeller(location) != null) {
                            fortune = true;
                        } else {
                            fortune = false;
                        }
                        blocked = 0;
                        break check;
                    }
                }
                quest = false;
                shop = false;
                fortune = false;
                blocked = 0;
            }
        }
        // Each visible button overwrites defaultAction, so the last visible one in the order shop,
        // fortune, quest, travel, combat, next becomes the confirm-key action.
        defaultAction = -1;
        setButtonVisible(shopButton, shop);
        setButtonVisible(fortuneButton, fortune);
        setButtonVisible(questButton, quest);
        setButtonVisible(travelButton, travel);
        setButtonVisible(combatButton, combat);
        // Next appears only when nothing else is offered.
        setButtonVisible(nextButton, blocked != 0 || shop || fortune || quest || travel || combat ? false : idle);
    }

    @Override
    public final void onMenu() {
        hideControls();
        OptionsMenu screen = OptionsMenu.INSTANCE;
        openChild(screen);
    }

    public final void layout() {
        // Runs from resetView and onSizeChanged. The target panel is pinned to the bottom using
        // the height computed by showTargetInfo.
        int width = screenWidth = GameHost.viewportWidth;
        int height = screenHeight = GameHost.viewportHeight;
        scriptDialog.setBounds(0, 0, width, height);
        resultScreen.setBounds(0, 0, screenWidth, screenHeight);
        encounterDialog.setBounds(0, 0, screenWidth, screenHeight);
        root.setBounds(0, 0, screenWidth, screenHeight);
        messageLog.setBounds(0, 150, screenWidth - UiTheme.padding, screenHeight);
        StatusBarView panel = targetInfo;
        int panelHeight = panel.iconSize;
        panel.setBounds(0, GameHost.viewportHeight - panelHeight, GameHost.viewportWidth, panelHeight);
        AnchorLayout.placeInRoot(root, hudPanel);
        AnchorLayout.placeInRoot(root, nextButton);
        AnchorLayout.placeInRoot(root, cycleButton);
        AnchorLayout.placeInRoot(root, nextButton);
        AnchorLayout.placeInRoot(root, questButton);
        AnchorLayout.placeInRoot(root, travelButton);
        AnchorLayout.placeInRoot(root, combatButton);
        AnchorLayout.placeInRoot(root, shopButton);
        AnchorLayout.placeInRoot(root, fortuneButton);
        int widthFixed = viewWidthFixed = screenWidth << 16;
        this.viewHeightFixed = screenHeight << 16;
        // 134217728 is 2048 << 16, a 2048-pixel map. Example: an 800-pixel-wide view allows
        // cameraX up to (2048 - 800) << 16.
        maxCameraX = Math.max(0, 134217728 - widthFixed);
        maxCameraY = Math.max(0, 134217728 - this.viewHeightFixed);
    }

    @Override
    public final void openChild(Activity child) {
        // childOpen makes render skip the markers and update skip the autosave. onChildClosed
        // reverses every step here.
        messageLog.visible = false;
        childOpen = true;
        child.parent = this;
        child.setActive(true);
        GameHost.instance.activity = child;
    }

    public final void updateQuests() {
        // First, objectives of active quests whose entry is the current location are ticked off. A
        // quest with no bits left becomes state 4.
        ObjectStack list = activeMovers;
        int size = list.size;
        for (int i = 0; i < size; i++) {
            UnitMover mover = (UnitMover) list.elements[i];
            if (mover.state == 3) {
                int index = 0;
                while (true) {
                    EntryRecord[] objectives = mover.steps;
                    if (index >= objectives.length) {
                        break;
                    }
                    int mask = mover.objectiveMask;
                    int bit = 1 << index;
                    if ((mask & bit) != 0) {
                        EntryRecord objective = objectives[index];
                        // Objectives are compared against the static instance's location, the
                        // controller set up in readDatum.
                        if (instance.location == objective.entry) {
                            mover.objectiveMask &= ~bit;
                        }
                    }
                    index++;
                }
                if (mover.objectiveMask == 0) {
                    mover.state = 4;
                }
            }
        }
        // At most one completed quest is handled per call, searching from the end. Its completion
        // script replaces any current script, and other completed quests wait for a later arrival.
        int i = size - 1;
        while (i >= 0) {
            UnitMover mover = (UnitMover) list.elements[i];
            if (mover.state != 4) {
                i--;
                continue;
            }
            list.removeUnordered(mover);
            SlotListData done = mover.onComplete;
            currentMover = mover;
            restoreAfterScript = true;
            runScript(done.items, false);
            break;
        }
    }

    public final void removeEncounter(NetworkEntity encounter) {
        // Every encounter sharing this event is removed and released, including copies spawned
        // along other paths.
        EntityRecord event = encounter.getEvent();
        ObjectStack list = this.monsters;
        for (int i = list.size - 1; i >= 0; i--) {
            NetworkEntity other = (NetworkEntity) list.elements[i];
            if (other.getEvent() == event) {
                list.removeUnordered(other);
                other.release();
            }
        }
        // Clears the slot on the source location that would spawn the event again: pendingEvent
        // for kind 2, travelEvent for kind 3. Random encounters (kind 1) own no slot.
        int kind = encounter.mode2;
        if (kind != 2) {
            if (kind == 3) {
                encounter.source.travelEvent = null;
            }
        } else {
            encounter.source.pendingEvent = null;
        }
        encounter.mode2 = 0;
        encounter.visits = 0;
    }

    public final void centerOn(EntityDef target) {
        // Same framing as the travel target in update: centred horizontally, a third of the way
        // down, clamped inside the map.
        cameraX = AppUtil.clampInt((target.x << 16) - viewWidthFixed / 2, 0, maxCameraX);
        cameraY = AppUtil.clampInt((target.y << 16) - viewHeightFixed / 3, 0, maxCameraY);
    }

    public final void continueScript() {
        ObjectStack stack = scriptStack;
        // scriptRunning stops runScript from starting a second loop when a record starts a new
        // script. It is cleared when this loop exits.
        scriptRunning = true;
        while (true) {
            BaseRecord record = (BaseRecord) script.pop();
            AnimatedMesh noIcon = null;
            // When a script runs dry, the parked outer script resumes. Only when both are empty
            // does the script count as finished.
            if (record == null) {
                ObjectStack outer = (ObjectStack) stack.pop();
                if (outer != null) {
                    script = outer;
                    continue;
                }
                record = null;
            }
            int index = 0;
            if (record == null) {
                // The map goes idle. restoreAfterScript then re-presents the current encounter, or
                // the selection, and checks location events.
                state = 2;
                if (restoreAfterScript) {
                    EntityDef current = location;
                    if (current instanceof NetworkEntity && ((NetworkEntity) current).getEvent() != null) {
                        showEncounterIntro((NetworkEntity) location);
                    } else {
                        EntityDef target = selected;
                        if (target != null) {
                            showTargetInfo(target);
                            updateButtons();
                        }
                        checkLocationEvents();
                    }
                }
                // Location events may have started another script. The loop keeps going rather
                // than returning with work queued.
                if (state == 4 || !script.isEmpty() || !stack.isEmpty()) {
                    continue;
                }
            } else {
                short opcode = record.category;
                GroupDatum[] slots = scriptSlots;
                ObjectStack active = activeMovers;
                ObjectStack tracked = movers;
                LevelProgress player = playerState;
                // Opcodes that only change data continue to the next record. Those that wait for
                // the player (78, 91, 92) break out, leaving the rest queued for the resume paths.
                switch (opcode) {
                    case 78:
                        {
                            LocalizedEntry header = (LocalizedEntry) record;
                            hideControls();
                            // The choice records (category 79) are read in place, not popped.
                            // Choosing one later replaces the script; a plain message with no
                            // choices continues past them.
                            int i = script.size - 1;
                            int count = 0;
                            // the choices follow the header in the script
                            while (i >= 0) {
                                BaseRecord next = (BaseRecord) script.elements[i];
                                if (next.category != 79) {
                                    break;
                                }
                                slots[count] = (GroupDatum) next;
                                i--;
                                count++;
                            }
                            slotCount = count;
                            ListMenuWidget dialog = scriptDialog;
                            String title = header.title;
                            int icon = header.priority2;
                            String body = header.description;
                            int amount = header.order;
                            dialog.selectedIndex = 0;
                            dialog.hoverIndex = -1;
                            dialog.entries = slots;
                            dialog.itemCount = count;
                            TextBlock amountText = dialog.subHeaderBar;
                            // A positive amount shows as a number line, counted twice in the body
                            // height.
                            if (amount > 0) {
                                TextBuilder text = GameHelpers.textureCache;
                                text.length = 0;
                                text.appendInt(amount);
                                amountText.setText(text.chars, text.length, 0);
                            } else {
                                amountText.setText(0, "");
                            }
                            TextBlock bodyText = dialog.panelBar;
                            TextLayout bodyFont = bodyText.source;
                            int padding = UiTheme.padding;
                            // The body wraps to the viewport minus the padding and 188 pixels for
                            // the title column. The title wraps to 158 pixels.
                            bodyText.setText(0, bodyFont.wrapText(GameHost.viewportWidth - padding * 2 - 188, body));
                            TextBlock titleText = dialog.headerBar;
                            titleText.setText(16, titleText.source.wrapText(158, title));
                            dialog.subtitle = icon != -1 ? AnimatedMesh.instances[icon] : noIcon;
                            int titleHeight = titleText.getHeight();
                            int top = 4 + titleHeight;
                            AnimatedMesh iconSprite = dialog.subtitle;
                            // With an icon, the title column height comes from the icon's bounds.
                            // Without one, the column gets a fixed 132 extra.
                            if (iconSprite != null) {
                                iconSprite.loadBounds();
                                int offset = -(int) AnimatedMesh.boundsA.left;
                                dialog.subtitleGap = top + offset;
                                titleHeight = offset + 20 + top;
                            } else {
                                titleHeight += 132;
                            }
                            int bodyHeight = bodyText.getHeight();
                            if (amountText.getHeight() > 0) {
                                bodyHeight += amountText.getHeight() * 2;
                            }
                            if (dialog.itemCount > 0) {
                                // Each choice adds its text height plus item padding twice, and
                                // the list 26 more. The panel takes the taller column plus 52.
                                dialog.listTop = bodyHeight + 42;
                                int choicesHeight = 0;
                                for (int j = 0; j < dialog.itemCount; j++) {
                                    String label = dialog.entries[j].groupName;
                                    TextBlock choiceText = dialog.listItems[j];
                                    choiceText.setText(0, label);
                                    int spacing = ListMenuWidget.itemPadding;
                                    choicesHeight += choiceText.getHeight() + spacing + ListMenuWidget.itemPadding;
                                }
                                choicesHeight += 26;
                                bodyHeight += choicesHeight;
                            }
                            dialog.panelHeight = Math.max(titleHeight, bodyHeight) + 52;
                            // The dialog's opening animation starts at the current clock. Closing
                            // it arrives as command 11 in onCommand.
                            dialog.state = 3;
                            dialog.stateStartTime = GameHelpers.scaledHeight();
                            dialog.lastInputTime = GameHelpers.scaledHeight();
                            root.add(scriptDialog);
                            root.setFocused(scriptDialog);
                            disableHud();
                            break;
                        }
                    case 80:
                        {
                            PairRecord branch = (PairRecord) record;
                            // A replacement quest disposes the current one, drops it from both
                            // lists, and starts the new one, whose start script replaces this one.
                            UnitMover mover = branch.first;
                            if (mover != null) {
                                currentMover.dispose();
                                active.remove(currentMover);
                                tracked.remove(currentMover);
                                assignMover(mover, null);
                                startMover(mover);
                                continue;
                            }
                            // Otherwise the branch's records replace the running script.
                            GroupDatum slot = branch.second;
                            if (slot != null) {
                                runScript(slot.children, false);
                            }
                            continue;
                        }
                    case 81:
                        {
                            EmptyRecord choice = (EmptyRecord) record;
                            // Runs the children of the choice picked in the last dialog.
                            runScript(slots[scriptDialog.selectedIndex].children, false);
                            continue;
                        }
                    case 82:
                        {
                            BonusDatum activate = (BonusDatum) record;
                            UnitMover mover = currentMover;
                            UnitMover override = activate.mover;
                            // Activates the record's mover when it names one, otherwise the
                            // current quest mover.
                            if (override != null) {
                                mover = override;
                            }
                            activateMover(mover);
                            continue;
                        }
                    case 83:
                        {
                            EmptyDatum abandon = (EmptyDatum) record;
                            // Drops the current quest from both the active and tracked lists.
                            currentMover.dispose();
                            active.remove(currentMover);
                            tracked.remove(currentMover);
                            continue;
                        }
                    case 84:
                        {
                            ScoreDatum reward = (ScoreDatum) record;
                            int encoded = reward.scoreA;
                            int key = reward.salt;
                            // Both amounts are stored XORed with a per-record salt and recovered
                            // here. Gold is credited at once; experience joins the pending slot
                            // that update drains.
                            int gold = encoded ^ key;
                            int xp = reward.scoreB ^ key;
                            player.addTime(gold);
                            AppUtil.addToSlot(pendingXp, xp);
                            // Positive gold logs a gain, negative gold logs the payment as a
                            // positive amount, zero logs nothing.
                            if (gold > 0) {
                                String format = Base.NLS("You got $1 gold coins.");
                                TextBuilder text = GameHelpers.textureCache;
                                text.length = 0;
                                text.appendTemplate(format, String.valueOf(gold));
                                messageLog.addColored(text, -79296);
                            }
                            if (gold < 0) {
                                String format = Base.NLS("You paid $1 gold coins.");
                                TextBuilder text = GameHelpers.textureCache;
                                text.length = 0;
                                text.appendTemplate(format, String.valueOf(-gold));
                                messageLog.addColored(text, -79296);
                            }
                            if (xp > 0) {
                                String format = Base.NLS("You have gained $1 experience points.");
                                TextBuilder text = GameHelpers.textureCache;
                                text.length = 0;
                                text.appendTemplate(format, String.valueOf(xp));
                                messageLog.addColored(text, -1);
                            }
                            continue;
                        }
                    case 85:
                        {
                            String message = ((LabelDatum) record).text;
                            messageLog.addMessage(message);
                            continue;
                        }
                    case 86:
                    case 87:
                        {
                            EntityRecord event = (EntityRecord) record;
                            EntityDef target = event.entity;
                            // With no entity named, the event applies to the current location.
                            if (target == null) {
                                target = location;
                            }
                            short code = event.category;
                            // 87 fires on arrival through newStage, 86 fires on the way there
                            // through travelTo.
                            if (code == 87) {
                                target.pendingEvent = event;
                            } else if (code == 86) {
                                target.travelEvent = event;
                            }
                            EntityDef current = location;
                            // An arrival event for the spot the player already stands on spawns
                            // its encounter at once and makes it the location.
                            if (target == current && code == 87) {
                                NetworkEntity encounter = spawnEncounter(true, false, current, current, event);
                                EntityDef here = location;
                                encounter.next = target;
                                encounter.origin = here;
                                location = encounter;
                            }
                            continue;
                        }
                    case 88:
                        {
                            ShortArrayDatum choices = (ShortArrayDatum) record;
                            // One of the listed ids is chosen at random. It gets a freshly picked
                            // encounter and becomes the current quest's first objective.
                            int pick = AppUtil.randomUpTo(choices.values.length - 1);
                            short id = choices.values[pick];
                            EntityDef target = (EntityDef) Datum.table[id];
                            target.pendingEvent = pickEncounter(AppUtil.getSlotValue(player.mode));
                            currentMover.steps[0].entry = target;
                            continue;
                        }
                    case 89:
                        {
                            ItemDatum assign = (ItemDatum) record;
                            UnitMover mover = assign.extra;
                            // Without a mover the unit is only revealed on the map. Otherwise the
                            // mover is assigned to it.
                            if (mover == null) {
                                reveal(assign.unit);
                                continue;
                            }
                            assignMover(mover, assign.unit);
                            continue;
                        }
                    case 90:
                        {
                            SpriteDatum hide = (SpriteDatum) record;
                            EntityDef target = hide.target;
                            if (target.visible) {
                                target.visible = false;
                                // remove the tile by moving the last tile into its slot
                                TileBatch batch = tileBatch;
                                short tile = target.tileIndex;
                                // Swap-remove: the last tile moves into the freed slot, and
                                // slotIndices/sortedIndices stay inverse maps. Example: five
                                // tiles, hiding slot 1 copies slot 4 into slot 1 and parks the
                                // hidden id at index 4 for reveal to reuse.
                                int last = batch.directionIndex - 1;
                                batch.directionIndex = last;
                                short[] slotOf = batch.slotIndices;
                                short slot = slotOf[tile];
                                if (slot != last) {
                                    short[] idAt = batch.sortedIndices;
                                    short movedId = idAt[last];
                                    int[] positions = batch.packedX;
                                    positions[slot] = positions[last];
                                    int[] sizes = batch.packedY;
                                    sizes[slot] = sizes[last];
                                    short[] frames = batch.tileIndices;
                                    frames[slot] = frames[last];
                                    byte[] flags = batch.flips;
                                    flags[slot] = flags[last];
                                    int[] colors = batch.colors;
                                    colors[slot] = colors[last];
                                    idAt[slot] = movedId;
                                    slotOf[movedId] = slot;
                                    batch.dirty = true;
                                    batch.dirtyStart = Math.min(batch.dirtyStart, slot);
                                    batch.dirtyEnd = Math.max(batch.dirtyEnd, slot);
                                }
                                batch.slotIndices[tile] = -1;
                                batch.sortedIndices[last] = tile;
                            }
                            // A hidden target's quest giver stops being tracked.
                            UnitMover mover = findMover(hide.target);
                            if (mover != null) {
                                tracked.removeUnordered(mover);
                            }
                            continue;
                        }
                    case 91:
                        {
                            // Grants a skill point and opens the skill screen. The script waits
                            // for onChildClosed.
                            AppUtil.addToSlot(player.counter, 1);
                            openSkillDialog(false);
                            break;
                        }
                    case 92:
                        {
                            IntDatum screen = (IntDatum) record;
                            // State 5 tells onResume to continue the script once the intro screen
                            // returns. Screen 11 goes back to the main menu screen instead of
                            // here.
                            state = 5;
                            int id = screen.screenId;
                            Activity parent = id == 11 ? MainMenuScreen2.current : this;
                            TextBlock sharedText = IntroScreen.titleFont;
                            Activity next = (IntroScreen) Datum.table[id];
                            next.parent = parent;
                            GameHost.instance.attachActivity(next);
                            break;
                        }
                    case 93:
                        {
                            SlotDatum bonus = (SlotDatum) record;
                            // Stores the slot as the location's encounter bonus, which travelTo
                            // adds to the random encounter chance.
                            bonus.item.encounterBonus = (byte) bonus.slot;
                            continue;
                        }
                    case 94:
                        {
                            GroupRecord group = (GroupRecord) record;
                            SlotListData branch;
                            // All triggers ready selects primary. The first unready one selects
                            // secondary.
                            while (true) {
                                Trigger[] conditions = group.items;
                                if (index >= conditions.length) {
                                    branch = group.primary;
                                    break;
                                }
                                if (!conditions[index].isReady()) {
                                    branch = group.secondary;
                                    break;
                                }
                                index++;
                            }
                            if (branch != null) {
                                BaseRecord[] actions = branch.items;
                                if (actions.length == 0) {
                                    continue;
                                }
                                // Runs nested, so the rest of this script resumes after the
                                // branch. An empty branch is skipped.
                                runScript(actions, true);
                            }
                            continue;
                        }
                    default:
                        continue;
                }
            }
            break;
        }
        scriptRunning = false;
    }

    public final TextLabel addButton(FocusContainer container, int id, String label) {
        TextLayout font = UiTheme.buttonFont;
        // maxLabelWidth grows with each label. initUi uses it to indent the target panel clear of
        // the button column.
        maxLabelWidth = Math.max(maxLabelWidth, font.measureString(label));
        TextLabel button = new TextLabel();
        button.flags = button.flags & ~2 | 2;
        button.setEnabled(true);
        button.setTextWithFont(label, font);
        button.cacheKey = -1;
        button.alignFlags = 48;
        GameHelpers.attachEffect(button, 2, 4, 40, UiTheme.padding, UiTheme.margin, 80);
        // The command id travels with the button. handleEvent passes it to onCommand.
        button.eventId = id;
        button.addListener(this);
        container.add(button);
        return button;
    }

    // squared distance in pixels to a visible target on screen, or -1
    public final int distanceSq(EntityDef target, int x, int y) {
        // Camera values are 16.16, so they are shifted to pixels. Hidden or off-screen targets
        // give -1, and distances are squared.
        int screenX = target.x - (cameraX >> 16);
        int screenY = target.y - (cameraY >> 16);
        int width = screenWidth;
        int height = this.screenHeight;
        TextBuilder text = GameHelpers.textureCache;
        if (screenX >= 0 && screenX < width && screenY >= 0 && screenY < height) {
            if (!target.visible) {
                return -1;
            }
            int dx = screenX - x;
            int dy = screenY - y;
            return dy * dy + dx * dx;
        }
        return -1;
    }

    public final void setButtonVisible(Widget button, boolean visible) {
        if (visible) {
            // Adds the button only when detached, and gives it focus if focusable. Its event id
            // becomes the default action.
            if (button.container == null) {
                root.add(button);
                if (button.isFocusable()) {
                    FocusContainer container = root;
                    container.focused = button;
                }
            }
            button.skin = buttonLink;
            defaultAction = button.eventId;
        } else {
            // A hidden button that held focus releases it.
            button.detach();
            FocusContainer container = root;
            if (button == container.focused) {
                container.setFocused(null);
            }
        }
    }

    public final NetworkEntity findEncounterAt(int x, int y) {
        // Exact coordinate match. An encounter and a location on the same spot are told apart this
        // way.
        ObjectStack list = this.monsters;
        int size = list.size;
        for (int i = 0; i < size; i++) {
            NetworkEntity encounter = (NetworkEntity) list.elements[i];
            if (encounter.x == x && encounter.y == y) {
                return encounter;
            }
        }
        return null;
    }

    public final UiTheme findFortuneTeller(EntityDef target) {
        // Fortune tellers appear only while the player has a weak slot.
        if (!playerState.hasWeakSlot()) {
            return null;
        }
        int i = 0;
        while (true) {
            UiTheme[] tellers = this.fortuneTellers;
            if (i >= tellers.length) {
                return null;
            }
            UiTheme teller = tellers[i];
            if ((EntityDef) teller.owner == target) {
                return teller;
            }
            i++;
        }
    }

    public final String getUpgradeSku(int wanted) {
        // Null when the tier is already at least the wanted one. Otherwise "tier" plus the wanted
        // digit, plus the owned digit when above 0: wanted 3 from tier 1 gives "tier31".
        int tier = getTier();
        if (tier >= wanted) {
            return null;
        }
        TextBuilder text = GameHelpers.textureCache;
        text.length = 0;
        text.appendObject("tier");
        text.appendInt(wanted);
        if (tier > 0) {
            text.appendInt(tier);
        }
        return text.toString();
    }

    public final int getTier() {
        // The low nibble is the bought tier. The pass bit counts as tier 3. Example: 0x11 gives
        // max(1, 3) = 3, and 0x04 gives 4.
        int tier = AppUtil.getSlotValue(tierHandle);
        return Math.max(tier & 0xf, Math.min(tier & 0x10, 3));
    }

    public final UnitMover findMover(EntityDef target) {
        ObjectStack list = movers;
        int size = list.size;
        for (int i = 0; i < size; i++) {
            UnitMover mover = (UnitMover) list.elements[i];
            if (target == mover.target) {
                return mover;
            }
        }
        return null;
    }

    public final StageRecord findShop(EntityDef target) {
        int i = 0;
        while (true) {
            StageRecord[] all = this.shops;
            if (i >= all.length) {
                return null;
            }
            StageRecord shop = all[i];
            if (shop.owner == target) {
                return shop;
            }
            i++;
        }
    }

    public final void onCommand(int command) {
        // Commands come from button event ids and from keyPressed. Most first dispatch a menu
        // event and check the level cap or skill points, which abort the command when they open a
        // dialog.
        switch (command) {
            case 2:
                onBack();
                break;
            case 3:
                {
                    // The HUD tap opens the general shop (null shop) while idle.
                    if (state != 2) {
                        break;
                    }
                    GameHost.instance.dispatchMenuEvent();
                    if (checkSkillPoints()) {
                        break;
                    }
                    hideControls();
                    ShopScreen screen = ShopScreen.instance();
                    screen.open(this, null);
                    openChild(screen);
                    break;
                }
            case 4:
                GameHost.instance.dispatchMenuEvent();
                if (checkLevelCap() || checkSkillPoints()) {
                    break;
                }
                startMover(findMover(location));
                break;
            case 5:
                {
                    GameHost.instance.dispatchMenuEvent();
                    if (checkLevelCap() || checkSkillPoints()) {
                        break;
                    }
                    markDirty();
                    EntityDef here = location;
                    EntityDef target = selected;
                    int dx = target.x - here.x;
                    int dy = target.y - here.y;
                    // Travelling over 160 pixels costs two extra turns.
                    if (AppUtil.isqrt(dy * dy + dx * dx) > 160) {
                        turn += 2;
                    }
                    travelTo(selected);
                    break;
                }
            case 6:
                GameHost.instance.dispatchMenuEvent();
                if (checkLevelCap()) {
                    break;
                }
                travelTo(selected);
                break;
            case 7:
                GameHost.instance.dispatchMenuEvent();
                if (checkLevelCap()) {
                    break;
                }
                openShop(findShop(location));
                break;
            case 8:
                {
                    GameHost.instance.dispatchMenuEvent();
                    if (checkLevelCap()) {
                        break;
                    }
                    UiTheme teller = findFortuneTeller(location);
                    hideControls();
                    restoreAfterScript = true;
                    runScript((BaseRecord[]) teller.payload, false);
                    break;
                }
            case 9:
                GameHost.instance.dispatchMenuEvent();
                if (checkLevelCap() || checkSkillPoints()) {
                    break;
                }
                cycleTargets(false);
                break;
            case 11:
                {
                    // The script dialog closed. Its HUD is restored, and a message continues the
                    // script while a choice runs its children.
                    backButton.visible = true;
                    cycleButton.visible = true;
                    hudPanel.visible = true;
                    messageLog.visible = true;
                    if (slotCount == 0) {
                        continueScript();
                        break;
                    }
                    int selection = scriptDialog.selectedIndex;
                    runScript(scriptSlots[selection].children, false);
                    break;
                }
            case 12:
                GameHost.instance.dispatchMenuEvent();
                if (checkLevelCap()) {
                    break;
                }
                startBattle((NetworkEntity) location);
                break;
            case 13:
                GameHost.instance.dispatchMenuEvent();
                onResultClosed();
                break;
            case 14:
                GameHost.instance.dispatchMenuEvent();
                cycleTargets(true);
                cursor.visibleUntil = -1;
                break;
            case 15:
                {
                    Activity current = GameHost.instance.activity;
                    ScreenTransition transition = GameHost.transition;
                    // The rating request fires only if the map is still idle and on top when the
                    // delayed event arrives.
                    if ((current == transition ? transition.incoming : current) == this && state == 2) {
                        GameApp.instance.requestReviewIfDue();
                    }
                    break;
                }
            default:
                break;
        }
    }

    public final boolean selectAt(int x, int y) {
        ObjectStack list = this.monsters;
        int size = list.size;
        EntityDef nearest = null;
        // Encounters are tested first, then locations. Only targets within 150 pixels (22500 is
        // 150 squared) count, and a strict < keeps the earlier one on ties.
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            NetworkEntity encounter = (NetworkEntity) list.elements[i];
            int distance = distanceSq(encounter, x, y);
            if (distance >= 0 && distance <= 22500 && distance < best) {
                nearest = encounter;
                best = distance;
            }
        }
        int length = locations.length;
        for (int i = 0; i < length; i++) {
            EntityDef candidate = locations[i];
            int distance = distanceSq(candidate, x, y);
            if (distance >= 0 && distance <= 22500 && distance < best) {
                nearest = candidate;
                best = distance;
            }
        }
        if (nearest == null) {
            return false;
        }
        selected = nearest;
        showTargetInfo(nearest);
        updateButtons();
        // A manual pick restarts the quest-target cycle.
        cycleIndex = -1;
        SoundEffect.playRandomVariant(1189);
        return true;
    }

    // orders targets by distance to the marker, the one under the marker last
    @Override
    public final int compare(Object first, Object second) {
        EntityDef left = (EntityDef) first;
        EntityDef right = (EntityDef) second;
        int centerX = markerX >> 16;
        int centerY = markerY >> 16;
        int leftX = left.x - centerX;
        int leftY = left.y - centerY;
        int leftDistance = leftY * leftY + leftX * leftX;
        // A target exactly under the marker gets Integer.MAX_VALUE, so it sorts after every other
        // target.
        int leftKey = leftDistance == 0 ? Integer.MAX_VALUE : leftDistance;
        int rightX = right.x - centerX;
        int rightY = right.y - centerY;
        int rightDistance = rightY * rightY + rightX * rightX;
        return leftKey - (rightDistance != 0 ? rightDistance : Integer.MAX_VALUE);
    }

    public final void activateMover(UnitMover mover) {
        // Moves the mover from the tracked list to the active list and announces its label in the
        // log.
        mover.begin();
        activeMovers.push(mover);
        movers.removeUnordered(mover);
        tileBatch.flushDirty();
        cycleIndex = -1;
        messageLog.addMessage(mover.label);
    }

    @Override
    public final void dispatchEvent(int event, Object source) {
        onCommand(event);
    }

    public final void applyTierRewards(int from, int to) {
        // Each newly reached tier runs its reward script from the table. state is restored because
        // runScript changes it.
        if (from >= to) {
            return;
        }
        int savedState = state;
        for (int tier = from + 1; tier <= to; tier++) {
            runScript(((SlotListData) Datum.table[tier + 1111]).items, false);
        }
        state = savedState;
        // Leaving tier 0 also grants record 889 when the player has fewer than 6 category-7
        // records and lacks it. If slot 7 holds 801, it is replaced.
        if (from == 0) {
            LevelProgress player = playerState;
            if (player.countRecords(7) < 6 && !player.hasRecord(889)) {
                player.pushRecord(889);
                if (player.getSlot(7) == 801) {
                    player.setSlot(7, 889);
                }
            }
        }
    }

    public final void hideControls() {
        // Clears every action button and the panels. defaultAction becomes -1 so the confirm key
        // does nothing.
        targetInfo.detach();
        encounterDialog.detach();
        defaultAction = -1;
        setButtonVisible(shopButton, false);
        setButtonVisible(fortuneButton, false);
        setButtonVisible(questButton, false);
        setButtonVisible(combatButton, false);
        setButtonVisible(travelButton, false);
        setButtonVisible(nextButton, false);
    }

    public final void disableHud() {
        // Hides the HUD widgets without detaching them. The script dialog, results and encounter
        // intro use this.
        backButton.visible = false;
        cycleButton.visible = false;
        hudPanel.visible = false;
        messageLog.visible = false;
    }

    @Override
    public final void onSizeChanged() {
        layout();
    }

    public final void resetView() {
        // Rebuilds root with only the log and HUD, and puts the marker, camera and selection on
        // the current location in idle state.
        layout();
        childOpen = false;
        showMap = true;
        ratingPending = false;
        root.removeAll();
        root.add(this.messageLog);
        root.add(hudPanel);
        root.add(backButton);
        root.add(cycleButton);
        MessageLog log = this.messageLog;
        log.readIndex = 0;
        log.writeIndex = 0;
        log.clock = 0;
        lastTurn = turn;
        EntityDef here = location;
        markerX = here.x << 16;
        markerY = here.y << 16;
        moveOrigin = here;
        moveGoal = here;
        moveDistance = 0;
        cycleIndex = -1;
        // Uncredited experience is dropped.
        AppUtil.setSlotValue(pendingXp, 0);
        centerOn(selected = location);
        showTargetInfo(location);
        dirty = false;
        state = 2;
        updateQuests();
        updateButtons();
        EntityDef current = location;
        // When standing on nothing visible, the first quest target is selected instead.
        if (current == null || !current.visible) {
            cycleTargets(false);
        }
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        // Widget events carry their command id.
        if (source instanceof Widget) {
            onCommand(((Widget) source).eventId);
            return;
        }
        boolean purchase = source instanceof PurchaseService;
        boolean yes = true;
        if (purchase) {
            BillingService billing = Platform.getBillingService();
            // Store event 2 asks billing to restore purchases. Event 5 carries a transaction,
            // whose product name becomes bits: "pass" gives 16, and "tierN" gives 1 << (N - 1).
            if (event != 2) {
                if (event == 5) {
                    PurchaseTransaction transaction = (PurchaseTransaction) data;
                    int bought;
                    if (transaction.resultCode == 0) {
                        Product product = Product.findProductBySKU(transaction.data);
                        if (product != null) {
                            String name = product.getName();
                            if (name.startsWith("pass")) {
                                bought = 16;
                            } else {
                                int tier = parseTier(name);
                                if (tier != -1) {
                                    bought = 1 << tier - 1;
                                } else {
                                    bought = 0;
                                }
                            }
                        } else {
                            bought = 0;
                        }
                    } else {
                        bought = 0;
                    }
                    int boughtPass = Math.min(bought & 0x10, 3);
                    // Highest set bit gives the tier. Example: bits 0b100 give 32 - 29 = 3. The
                    // pass bit counts as 3, as in getTier.
                    int boughtTier = 32 - Integer.numberOfLeadingZeros(bought & 0xf);
                    int owned = AppUtil.getSlotValue(tierHandle);
                    int ownedPass = Math.min(owned & 0x10, 3);
                    int ownedTier = owned & 0xf;
                    int newTier = Math.max(boughtTier, ownedTier);
                    int newPass = Math.max(boughtPass, ownedPass);
                    int newLevel = Math.max(newTier, newPass);
                    int oldLevel = Math.max(ownedTier, ownedPass);
                    // A higher level grants the rewards in between. Any change in pass status is
                    // stored too. Each path saves and persists immediately.
                    if (newLevel > oldLevel) {
                        setTier(Math.max(newTier, ownedTier), newPass == 0 ? false : yes);
                        applyTierRewards(oldLevel, newLevel);
                        dirty = false;
                        save();
                        GameApp.instance2.persistState();
                    } else if (ownedPass != 0 && newPass == 0) {
                        setTier(Math.max(newTier, ownedTier), newPass == 0 ? false : yes);
                        Math.max(newTier, ownedTier);
                        dirty = false;
                        save();
                        GameApp.instance2.persistState();
                    } else if (ownedPass != newPass) {
                        setTier(Math.max(newTier, ownedTier), newPass == 0 ? false : yes);
                        dirty = false;
                        save();
                        GameApp.instance2.persistState();
                    }
                    // A pass change rebuilds the main menu so its entries reflect the new status.
                    if (ownedPass != newPass) {
                        MainMenuScreen2 menu = MainMenuScreen2.current;
                        if (menu != null) {
                            Widget tierButton = menu.startItem;
                            if (tierButton != null) {
                                Container container = tierButton.container;
                                container.removeAll();
                                menu.buildMenu(container);
                                menu.rootPanel.onShow();
                            }
                        }
                    }
                }
            } else {
                billing.requestRestore(false);
            }
            return;
        }
        MenuScreen2 hintDialog = this.upgradeHintDialog;
        if (source == hintDialog) {
            // Event 1 opens the store. The dialog waits in pendingDialog until onResume closes it
            // on return.
            if (event == 1) {
                pendingDialog = hintDialog;
                Activity store = (StoreScreen) Datum.table[1238];
                store.parent = this;
                GameApp.instance.attachActivity(store);
            } else {
                onChildClosed(hintDialog);
            }
            return;
        }
        MenuScreen2 capDialog = levelCapDialog;
        if (source == capDialog) {
            if (event == 1) {
                pendingDialog = capDialog;
                Activity store = (StoreScreen) Datum.table[1238];
                store.parent = this;
                GameApp.instance.attachActivity(store);
            } else {
                onChildClosed(capDialog);
            }
        }
    }

    public final boolean isOnScreen(Animator sprite) {
        // Tests the sprite's drawn bounds against the viewport in map pixels.
        sprite.drawBounds();
        BoundingBox bounds = AnimatedMesh.boundsA;
        int left = cameraX >> 16;
        int top = cameraY >> 16;
        return bounds.intersects(left, top, GameHost.viewportWidth + left, GameHost.viewportHeight + top);
    }

    // the location at the given position, or the reusable dummy target
    public final EntityDef locationAt(int x, int y) {
        // Falls back to the single shared dummyTarget, moved to the given spot. Every caller sees
        // the same object.
        int i = 0;
        EntityDef found;
        while (true) {
            EntityDef[] all = locations;
            if (i >= all.length) {
                found = null;
                break;
            }
            found = all[i];
            if (found.x == x && found.y == y) {
                break;
            }
            i++;
        }
        if (found == null) {
            found = dummyTarget;
            found.x = (short) x;
            found.y = (short) y;
        }
        return found;
    }

    @Override
    public final void gamepadEvent(int device, int x, int y, int[] axes) {
        // While idle, the stick drives the cursor that update moves, and any deflection keeps it
        // shown for 120 more units.
        if (state == 2) {
            PopupLocationInfo pointer = cursor;
            int axisX = axes[0];
            pointer.axisX = axisX;
            int axisY = axes[1];
            pointer.axisY = axisY;
            if (axisY * axisY + axisX * axisX != 0.0F) {
                pointer.visibleUntil = GameHelpers.scaledHeight() + 120;
            }
            sendKey(8, x, y);
            return;
        }
        super.gamepadEvent(device, x, y, axes);
    }

    public final void travelTo(EntityDef target) {
        // Travel clears the current quest mover.
        EntityDef none = null;
        currentMover = null;
        if (target instanceof NetworkEntity) {
            NetworkEntity encounter = (NetworkEntity) target;
            // An encounter keeps its onward target only if no leg was counted since it was
            // stamped.
            EntityDef next = encounter.stamp == totalDistance ? encounter.next : none;
            EntityDef here = location;
            encounter.next = next;
            encounter.origin = here;
            moveTo(target, 7);
            return;
        }
        EntityDef here = location;
        ObjectStack list = this.monsters;
        int size = list.size;
        int i = 0;
        NetworkEntity waiting;
        while (true) {
            if (i >= size) {
                waiting = null;
                break;
            }
            waiting = (NetworkEntity) list.elements[i];
            // A hidden encounter already waiting on this route is walked into directly.
            if (waiting.origin == here && waiting.source == target) {
                break;
            }
            i++;
        }
        if (waiting != null) {
            EntityDef current = location;
            waiting.next = target;
            waiting.origin = current;
            moveTo(waiting, 7);
            return;
        }
        EntityDef start = location;
        short startX = start.x;
        short startY = start.y;
        short endX = target.x;
        short endY = target.y;
        int dx = endX - startX;
        int dy = endY - startY;
        int lengthSq = dy * dy + dx * dx;
        int count = list.size;
        int j = 0;
        NetworkEntity blocking;
        // look for a visible encounter close to the travel path
        while (true) {
            if (j >= count) {
                blocking = null;
                break;
            }
            blocking = (NetworkEntity) list.elements[j];
            if (blocking.visible) {
                short blockX = blocking.x;
                short blockY = blocking.y;
                if (startX != blockX || startY != blockY) {
                    // Projects the encounter onto the route in 1/1024 steps clamped to the
                    // segment. Example: route (0,0) to (100,0), encounter (50,10): along 512,
                    // closest point (50,0), offset 10, and 100 < 529 blocks.
                    int along = Math.max(0, Math.min(1024, (int) (((blockY - startY) * dy + (blockX - startX) * dx) * 1024L / lengthSq)));
                    int offsetX = dx * along / 1024 + startX - blockX;
                    int offsetY = along * dy / 1024 + startY - blockY;
                    if (offsetY * offsetY + offsetX * offsetX < 529) {
                        break;
                    }
                }
            }
            j++;
        }
        if (blocking != null) {
            EntityDef current = location;
            blocking.next = target;
            blocking.origin = current;
            // The move still heads for the target. update stops it when the marker comes within 23
            // pixels of the encounter.
            moveTo(target, 7);
            return;
        }
        int total = list.size;
        int k = 0;
        NetworkEntity existing;
        while (true) {
            if (k >= total) {
                existing = null;
                break;
            }
            existing = (NetworkEntity) list.elements[k];
            if (existing.source == target) {
                break;
            }
            k++;
        }
        LevelProgress player = playerState;
        if (existing != null) {
            // A leftover encounter for this target is respawned two thirds of the way. Random ones
            // get a fresh pick, others keep their event.
            EntityRecord event = existing.mode2 == 1 ? pickEncounter(AppUtil.getSlotValue(player.mode)) : existing.getEvent();
            moveTo(spawnEncounter(false, true, location, target, event), 7);
            return;
        }
        EntityRecord travelEvent = target.travelEvent;
        if (travelEvent != null) {
            moveTo(spawnEncounter(false, true, location, target, travelEvent), 7);
            return;
        }
        EntityDef current = location;
        int distanceX = target.x - current.x;
        int distanceY = target.y - current.y;
        int distance = AppUtil.isqrt(distanceY * distanceY + distanceX * distanceX);
        int baseChance = encounterBaseChance;
        // The chance grows with distance: scale times distance over encounterDistance, plus the
        // base, clamped 0 to 100. Trips under 160 pixels only use the location bonus. Example:
        // scale 30, distance 400, encounterDistance 600, base 10 gives 30.
        int chance = AppUtil.clampInt(encounterChanceScale * distance / encounterDistance + baseChance, 0, 100);
        int threshold = (distance < 160 ? 0 : chance) + target.encounterBonus;
        if (AppUtil.randomUpTo(99) < threshold) {
            // A hit consumes the bonus. If no encounter fits the level, the player just travels.
            target.encounterBonus = 0;
            SpriteData encounter = pickEncounter(AppUtil.getSlotValue(player.mode));
            if (encounter != null) {
                NetworkEntity spawned = spawnEncounter(false, true, location, target, encounter);
                spawned.stamp = totalDistance;
                moveTo(spawned, 7);
                return;
            }
        }
        moveTo(target, 7);
    }

    @Override
    public final void keyPressed(int device, int key) {
        // While the cursor is shown, the two select keys pick under it. A hit pins the cursor
        // until release.
        if (state == 2) {
            PopupLocationInfo pointer = cursor;
            if (GameHelpers.scaledHeight() < pointer.visibleUntil && (key == 13 || key == 18)) {
                pointer.visibleUntil = GameHelpers.scaledHeight() + 120;
                GameController controller = GameController.instance;
                int x = pointer.x >> 16;
                int y = pointer.y >> 16;
                if (controller.state == 2 && controller.selectAt(x, y)) {
                    pointer.visibleUntil = Integer.MAX_VALUE;
                }
                return;
            }
            if (key == 1) {
                onCommand(3);
                return;
            }
            // The confirm keys run the default action. Other keys map to the HUD shop and cycle
            // commands, and anything unhandled goes to the widgets.
            if (key == 3 || key == 13) {
                int action = this.defaultAction;
                if (action != -1) {
                    onCommand(action);
                    return;
                }
            } else {
                if (key == 73) {
                    onCommand(3);
                    return;
                }
                if (key == 79 || key == 5) {
                    onCommand(14);
                    return;
                }
                if (key == 6) {
                    onCommand(3);
                    return;
                }
            }
        }
        root.onCommand(key);
    }

    @Override
    public final void keyReleased(int device, int key) {
        if (state == 2) {
            PopupLocationInfo pointer = cursor;
            int now = GameHelpers.scaledHeight();
            int visibleUntil = pointer.visibleUntil;
            if (now < visibleUntil && (key == 13 || key == 18)) {
                // A pinned cursor hides 10 units after release.
                if (visibleUntil == Integer.MAX_VALUE) {
                    pointer.visibleUntil = GameHelpers.scaledHeight() + 10;
                }
                return;
            }
        }
        super.keyReleased(device, key);
    }

    public final void moveTo(EntityDef goal, int speed) {
        EntityDef here = location;
        // Speed 30 marks a retreat. Speed 7 is used for ordinary travel.
        returning = speed == 30;
        moveOrigin = here;
        this.moveGoal = goal;
        // Arriving on the same entity, or a different one on the same spot, resolves at once
        // without animating.
        if (here == goal) {
            moveDistance = 0;
            newStage();
            return;
        }
        int dx = goal.x - here.x;
        int dy = goal.y - here.y;
        int distance = AppUtil.isqrt(dy * dy + dx * dx);
        moveDistance = distance;
        if (distance == 0) {
            location = goal;
            newStage();
            return;
        }
        hideControls();
        short x = here.x;
        short y = here.y;
        int left = cameraX >> 16;
        int top = cameraY >> 16;
        int right = screenWidth + left;
        int bottom = screenHeight + top - 100;
        // If the start lies off-screen, with a 32-pixel margin and the bottom 100 pixels excluded,
        // the camera jumps to it first.
        if (x - 32 > right || x + 32 < left || y - 32 > bottom || y + 32 < top) {
            centerOn(here);
        }
        state = 3;
        cameraStartX = cameraX;
        cameraStartY = cameraY;
        // Duration is ceil(distance / speed) converted to screen units, at least 1. Example: 100
        // pixels at speed 7 gives 15.
        moveDuration = GameHelpers.toScreenUnits(Math.max((distance + speed - 1) / speed, 1));
        moveElapsed = -GameHost.touchCounter;
        // Any fling is cancelled so the camera follows only the travel interpolation.
        velocityX = 0;
        velocityY = 0;
    }

    public final void onResultClosed() {
        // Leaves the results screen and restores the HUD.
        showMap = true;
        resultScreen.detach();
        state = 2;
        backButton.visible = true;
        cycleButton.visible = true;
        hudPanel.visible = true;
        Widget log = this.messageLog;
        log.visible = true;
        log.visible = true;
        EntityDef current = location;
        if (current instanceof NetworkEntity) {
            NetworkEntity encounter = (NetworkEntity) current;
            EntityRecord event = encounter.getEvent();
            // A win counts the leg, removes the encounter and all its copies, and continues to the
            // remembered destination, or to whatever lies under the encounter.
            if (battleWon) {
                totalDistance += moveDistance;
                removeEncounter(encounter);
                selected = null;
                EntityDef next = encounter.next;
                if (next == null) {
                    EntityDef here = location;
                    next = locationAt(here.x, here.y);
                }
                moveTo(next, 7);
            } else {
                // A loss against an event tied to a quest mover abandons the active quest, returns
                // to the origin and starts that mover instead.
                if (event.zOrder != null) {
                    ObjectStack list = activeMovers;
                    if (!list.isEmpty()) {
                        selected = location = encounter.origin;
                        removeEncounter(encounter);
                        UnitMover mover = (UnitMover) list.elements[list.size - 1];
                        mover.state = 0;
                        mover.target = null;
                        mover.counter = mover.priority;
                        list.remove(mover);
                        movers.remove(mover);
                        assignMover(event.zOrder, null);
                        startMover(event.zOrder);
                        return;
                    }
                }
                selected = encounter;
                // Otherwise the encounter stays selected. Every eighth loss reseeds it and clears
                // its history.
                if (++encounter.visits >= 8) {
                    encounter.visits = 0;
                    MainActivity mainActivity = Platform.activity;
                    encounter.seed = System.currentTimeMillis();
                    ByteBuffer2 history = encounter.history;
                    history.clear();
                    history.limit = history.position;
                    history.position = 0;
                }
                EntityDef origin = encounter.origin;
                // The player retreats to the origin at speed 30, unless the encounter is its own
                // origin.
                if (origin != encounter) {
                    moveTo(origin, 30);
                } else {
                    showTargetInfo(selected);
                    updateButtons();
                }
            }
        }
    }

    public final void startMover(UnitMover mover) {
        // Starting a quest is saved state, and its start script replaces any running script.
        markDirty();
        targetInfo.detach();
        SlotListData start = mover.onStart;
        currentMover = mover;
        restoreAfterScript = true;
        runScript(start.items, false);
    }

    @Override
    public final void onBack() {
        // Back closes the battle results before the default back handling.
        if (state == 1) {
            onResultClosed();
            return;
        }
        super.onBack();
    }

    public final NetworkEntity spawnEncounter(boolean visible, boolean midway, EntityDef origin, EntityDef target, EntityRecord event) {
        int x = target.x;
        int y = target.y;
        // Midway encounters sit two thirds of the way from origin to target.
        if (midway) {
            x = AppUtil.lerpInt(origin.x, x, 2, 3);
            y = AppUtil.lerpInt(origin.y, target.y, 2, 3);
        }
        NetworkEntity encounter = (NetworkEntity) EntityFactory.INSTANCE.newInstance();
        encounter.name = "";
        encounter.spriteId = 968;
        encounter.x = (short) x;
        encounter.y = (short) y;
        encounter.visible = visible;
        encounter.visits = 0;
        encounter.origin = origin;
        encounter.next = target;
        encounter.source = target;
        encounter.description = event.label;
        // Kind 2 belongs to the target's arrival event and kind 3 to its travel event. Anything
        // else is random (kind 1) and copies the event into its own stats, so edits like
        // pickEncounter's label do not reach it later.
        if (target.pendingEvent == event) {
            encounter.mode2 = 2;
        } else if (target.travelEvent == event) {
            encounter.mode2 = 3;
        } else {
            encounter.mode2 = 1;
            EntityRecord copy = encounter.ownStats;
            copy.entity = event.entity;
            copy.sheet = event.sheet;
            copy.width = event.width;
            copy.effect = event.effect;
            copy.indices = event.indices;
            copy.timeout = event.timeout;
            copy.layer = event.layer;
            copy.label = event.label;
            copy.zOrder = event.zOrder;
        }
        encounter.animOffset = 0;
        MainActivity mainActivity = Platform.activity;
        // A fresh seed and empty history make each spawned encounter start new.
        encounter.seed = System.currentTimeMillis();
        ByteBuffer2 history = encounter.history;
        history.clear();
        history.limit = history.position;
        history.position = 0;
        monsters.push(encounter);
        return encounter;
    }

    public final void newGame(boolean start) {
        // Resets the player, every location, shop and pooled mover, and the start location. With
        // start set, it runs the opening script and the tier rewards already owned.
        playerState.reset();
        tileBatch.reserve(locations.length);
        int i = 0;
        while (true) {
            EntityDef[] all = locations;
            if (i >= all.length) {
                break;
            }
            EntityDef entity = all[i];
            entity.tileIndex = 0;
            entity.visible = false;
            entity.encounterBonus = 0;
            entity.pendingEvent = null;
            entity.travelEvent = null;
            i++;
        }
        monsters.clear();
        int j = 0;
        while (true) {
            StageRecord[] all = this.shops;
            if (j >= all.length) {
                break;
            }
            all[j].restockTurn = 0;
            j++;
        }
        UnitMover[] allMovers = UnitMover.pool;
        // The pool holds 254 movers. save() walks the same count.
        for (int k = 0; k < 254; k++) {
            UnitMover mover = allMovers[k];
            mover.state = 0;
            mover.target = null;
            mover.counter = mover.priority;
        }
        location = (EntityDef) Datum.table[617];
        movers.clear();
        activeMovers.clear();
        saveTime = 0L;
        lastSaveTime = 0L;
        totalDistance = 0;
        turn = 1;
        currentMover = null;
        scriptRunning = false;
        restoreAfterScript = false;
        scriptStack.clear();
        script.clear();
        if (start) {
            runScript(((SlotListData) Datum.table[1084]).items, false);
            applyTierRewards(0, getTier());
        }
        // State 0 makes onResume or the caller run resetView.
        state = 0;
    }

    public final void load(ByteBuffer2 buffer) {
        // Fields are read in exactly save()'s order. Any change to one method must be mirrored in
        // the other.
        saveTime = buffer.readLong();
        int tier = buffer.readByte();
        AppUtil.setSlotValue(tierHandle, tier);
        playerState.load(buffer);
        achievementFlags = buffer.readShort();
        totalGold = buffer.readInt();
        totalKills = buffer.readInt();
        winStreak = buffer.readShort();
        totalDistance = buffer.readInt();
        turn = buffer.readInt();
        int entityCount = buffer.readShort();
        int objectiveIndex = 0;
        for (int i = 0; i < entityCount; i++) {
            long id = buffer.readLong();
            EntityDef entity = (EntityDef) GameApp.findObject(id);
            entity.readOptional(buffer);
            // Visible entities are hidden again and revealed so their tiles are rebuilt in the
            // batch.
            if (entity.visible) {
                entity.visible = false;
                reveal(entity);
            }
        }
        int encounterCount = buffer.readShort();
        for (int i = 0; i < encounterCount; i++) {
            NetworkEntity encounter = (NetworkEntity) EntityFactory.INSTANCE.newInstance();
            encounter.name = "";
            encounter.spriteId = 968;
            encounter.readOptional(buffer);
            MainActivity mainActivity = Platform.activity;
            encounter.seed = System.currentTimeMillis();
            ByteBuffer2 history = encounter.history;
            history.clear();
            history.limit = history.position;
            history.position = 0;
            // Encounters whose event no longer resolves are read, but not kept.
            if (encounter.getEvent() != null) {
                monsters.push(encounter);
            }
        }
        int shopCount = buffer.readShort();
        for (int i = 0; i < shopCount; i++) {
            StageRecord shop = this.shops[i];
            shop.restockTurn = buffer.readInt();
            int read = 0;
            int slot = 0;
            while (read < 6) {
                short item = (short) buffer.readShort();
                shop.stats[slot] = item;
                read++;
                slot++;
            }
        }
        int moverCount = buffer.readShort();
        int i = 0;
        ObjectStack active;
        ObjectStack tracked;
        while (true) {
            active = activeMovers;
            tracked = movers;
            if (i >= moverCount) {
                break;
            }
            long id = buffer.readLong();
            UnitMover mover = (UnitMover) GameApp.findObject(id);
            // The mover state decides the extra data: 1 has a counter byte, 2 a target id, 3
            // begins the quest and restores its objective bits.
            int moverState = buffer.readUnsignedByte();
            mover.state = moverState;
            if (moverState != 1) {
                if (moverState != 2) {
                    if (moverState == 3) {
                        mover.begin();
                        mover.objectiveMask = buffer.readInt();
                    }
                } else {
                    mover.counter = 0;
                    long targetId = buffer.readLong();
                    mover.setTarget((EntityDef) GameApp.findObject(targetId));
                }
            } else {
                mover.counter = buffer.readUnsignedByte();
            }
            int loadedState = mover.state;
            if (loadedState == 2) {
                if (mover.target != null) {
                    tracked.push(mover);
                }
            } else if (loadedState == 3) {
                active.push(mover);
            }
            i++;
        }
        Object none = null;
        currentMover = null;
        scriptRunning = false;
        restoreAfterScript = false;
        scriptStack.clear();
        script.clear();
        int x = buffer.readShort();
        int y = buffer.readShort();
        // The saved spot may hold an encounter, which becomes the location and its own origin.
        NetworkEntity encounter = findEncounterAt(x, y);
        if (encounter != null) {
            encounter.next = location;
            encounter.origin = encounter;
            location = encounter;
        } else {
            location = locationAt(x, y);
        }
        state = 0;
        // Without achievement bit 2 and with no active quest, and no tracked quest or only mover
        // 1040, mover 1064 is activated.
        if ((achievementFlags & 2) == 0 && active.isEmpty()) {
            int trackedCount = tracked.size;
            if (trackedCount <= 1) {
                Datum[] table = Datum.table;
                UnitMover tutorial = (UnitMover) table[1040];
                if (trackedCount == 0 || tracked.elements[0] == tutorial) {
                    activateMover((UnitMover) table[1064]);
                }
            }
        }
        // From tier 2, a visible landmark gets mover 1040 tracked unless the last active quest
        // already targets it.
        if (getTier() >= 2) {
            EntityDef landmark = (EntityDef) Datum.table[726];
            if (landmark.visible) {
                int activeCount = active.size;
                UnitMover last = (UnitMover) (activeCount > 0 ? active.elements[activeCount - 1] : none);
                if (last != null) {
                    EntryRecord[] objectives = last.steps;
                    for (; objectiveIndex < objectives.length; objectiveIndex++) {
                        if (objectives[objectiveIndex].entry == landmark) {
                            return;
                        }
                    }
                }
                UnitMover tutorial = (UnitMover) Datum.table[1040];
                if (!tracked.contains(tutorial)) {
                    tutorial.setTarget(landmark);
                    tutorial.setTarget(landmark);
                    tracked.push(tutorial);
                }
            }
        }
    }

    public final void onCloudData(ByteBuffer2 buffer, int slot) {
        // Empty data, or data already waiting for the player's answer, is ignored.
        if (buffer.remaining() == 0) {
            return;
        }
        if (loadPending) {
            return;
        }
        // Peeks the cloud header: its save time, then a level that LevelProgress.levelFor derives
        // after skipping 9 bytes. The position is rewound afterwards.
        buffer.gapEnd = buffer.position;
        long savedAt = buffer.readLong();
        buffer.skip(9);
        int level = LevelProgress.levelFor(buffer.readInt());
        buffer.position = buffer.gapEnd;
        long lastSaved = lastSaveTime;
        // Data stamped with the time of this device's last save is skipped.
        if (lastSaved == savedAt) {
            return;
        }
        ByteBuffer2 target = this.loadBuffer;
        target.clear();
        int length = buffer.remaining();
        int position = buffer.position;
        if (position + length > buffer.limit) {
            throw new RuntimeException();
        }
        // The rest is copied into loadBuffer and prepared for reading from the start.
        target.writeBytes((byte[]) buffer.data, position, length);
        buffer.position += length;
        target.limit = target.position;
        target.position = 0;
        long saved = saveTime;
        int newer = 1;
        // With no local save time, after a fresh newGame, the cloud copy loads at once. Otherwise
        // a prompt shows the cloud level as $1 and the current level as $2, with string 2 when the
        // cloud copy is not newer.
        if (saved == 0L) {
            onFocus(true);
        } else {
            loadPending = true;
            int currentLevel = AppUtil.getSlotValue(playerState.mode);
            String message = formatMessage(TextTable.getString(savedAt <= lastSaved ? 2 : newer, 0), level, currentLevel);
            this.loadDialog = new PurchaseScreen(this, message);
        }
    }

    @Override
    public final void readDatum(BitStreamReader reader) {
        // Reads the static map data: encounter chance settings, encounter definitions, shops,
        // fortune tellers, and the locations flagged reachable.
        instance = this;
        worldMap = (ItemList) reader.readDatumRef();
        encounterDistance = reader.readVarLength();
        encounterBaseChance = reader.readInt();
        this.encounterChanceScale = reader.readInt();
        int encounterCount = reader.readVarLength();
        encounters = new SpriteData[encounterCount];
        int index = 0;
        for (int i = 0; i < encounterCount; i++) {
            SpriteData encounter = new SpriteData();
            encounter.readDatum(reader);
            encounters[i] = encounter;
        }
        int shopCount = reader.readVarLength();
        shops = new StageRecord[shopCount];
        for (int i = 0; i < shopCount; i++) {
            StageRecord shop = new StageRecord();
            shop.readDatum(reader);
            shops[i] = shop;
        }
        int tellerCount = reader.readVarLength();
        fortuneTellers = new UiTheme[tellerCount];
        for (int i = 0; i < tellerCount; i++) {
            UiTheme teller = new UiTheme(1);
            teller.readDatum(reader);
            fortuneTellers[i] = teller;
        }
        int reachableCount = reader.readVarLength();
        for (; index < reachableCount; index++) {
            ((EntityDef) reader.readDatumRef()).reachable = true;
        }
    }

    @Override
    public final void render() {
        // Everything is drawn in map coordinates shifted by the camera.
        GameRegistry.translate(-cameraX, -cameraY);
        Actor model = mapModel;
        model.color = -1;
        TextBuilder text = GameHelpers.textureCache;
        ColorState transform = mapTransform;
        int scale = transform.scaleX;
        int index = 0;
        boolean filtering = GameRegistry.setFiltering(scale != 65536);
        GameRegistry.setTransform(transform);
        model.draw();
        GameRegistry.setFiltering(filtering);
        TileBatch batch = tileBatch;
        // A dirty batch is uploaded through invokeLater before being drawn. Clean batches draw 6
        // indices, two triangles, per tile.
        if (batch.directionIndex != 0) {
            if (batch.dirty) {
                GameHost.gameLoop.invokeLater(batch);
            } else {
                float zero = 0;
                ShaderState.dirtyFlags |= 1;
                ColorValue color = ShaderState.color;
                color.m03 = zero;
                color.m13 = zero;
                ShaderState.current = color;
                int indexCount = batch.directionIndex * 6;
                GameRegistry.setColor(-1);
                GameRegistry.setSource(batch.renderer);
                GameRegistry.bindVertexBuffer(batch.bufferHandle, 0);
                GameRegistry.bindIndexBuffer(batch.vertexBuffer, 0);
                GameRegistry.drawIndexed(indexCount);
            }
        }
        // While a child screen covers the map, only the map and tiles are drawn.
        if (childOpen) {
            GameRegistry.restore();
            return;
        }
        // Active quests draw their markers. Tracked givers draw only while no quest is active,
        // except mover 1040 while ready.
        if (showMap) {
            ObjectStack active = activeMovers;
            int activeCount = active.size;
            for (int i = 0; i < activeCount; i++) {
                ((UnitMover) active.elements[i]).draw();
            }
            // scriptDialog's topmost ancestor is root, a FocusContainer, only while the dialog is
            // attached.
            Widget top = scriptDialog;
            while (true) {
                Widget parent = top.container;
                if (parent == null) {
                    break;
                }
                top = parent;
            }
            // quest markers are hidden while the script dialog is shown
            if (!(top instanceof FocusContainer)) {
                if (activeCount == 0) {
                    ObjectStack tracked = movers;
                    int trackedCount = tracked.size;
                    for (int i = 0; i < trackedCount; i++) {
                        ((UnitMover) tracked.elements[i]).draw();
                    }
                } else {
                    UnitMover tutorial = (UnitMover) Datum.table[1040];
                    if (tutorial.state == 2) {
                        tutorial.draw();
                    }
                }
            }
            ObjectStack list = this.monsters;
            int count = list.size;
            for (; index < count; index++) {
                NetworkEntity encounter = (NetworkEntity) list.elements[index];
                if (encounter.visible) {
                    AnimatedMesh sprite = AnimatedMesh.instances[968];
                    // Each encounter offsets the shared animation by its animOffset.
                    sprite.drawAt((GameHelpers.scaledHeight() + encounter.animOffset) % sprite.frameCount, encounter.x, encounter.y, -1);
                }
            }
            EntityDef target = selected;
            if (target != null && target.visible) {
                targetMarker.setPosition(target.x << 16, target.y << 16);
                targetMarker.onUpdate();
                targetMarker.advance();
            }
            // The selection marker is drawn first, then the player marker on top.
            playerMarker.setPosition(markerX, markerY);
            playerMarker.onUpdate();
            playerMarker.advance();
        }
        GameRegistry.restore();
        root.paint();
        if (state == 2) {
            PopupLocationInfo pointer = cursor;
            if (GameHelpers.scaledHeight() < pointer.visibleUntil) {
                ((Animator) pointer.sprite).advance();
                ((Animator) pointer.sprite).onUpdate();
            }
        }
    }

    public final void initUi(ByteBuffer2 buffer, int slot) {
        // The widgets are built only once, when root is still null. Every call then loads the
        // given buffer, or starts a new game.
        if (root == null) {
            saveBuffer.clear();
            loadBuffer.clear();
            // The scale is clamped to 100 to 250, so the threshold runs from 4 to 8 pixels.
            // Example: scale 175 gives 75 * 4 / 150 + 4 = 6.
            dragThreshold = (int) ((AppUtil.clampFloat(GameHost.scale, 100.0F, 250.0F) - 100.0F) * 4.0F / 150.0F + 4.0F);
            MapData table = (MapData) Datum.table[765];
            LevelProgress player = playerState;
            player.initFrom(table);
            nextButton = addButton(root = new FocusContainer(), 9, Base.NLS("Next"));
            travelButton = addButton(root, 5, Base.NLS("Travel"));
            combatButton = addButton(root, 6, Base.NLS("Combat"));
            questButton = addButton(root, 4, Base.NLS("Quest"));
            shopButton = addButton(root, 7, Base.NLS("Shop"));
            fortuneButton = addButton(root, 8, Base.NLS("Fortune"));
            Container container = root;
            TitleLabel back = new TitleLabel();
            back.weight = 2;
            back.canvas.playFrom(1374, 0);
            back.eventId = 2;
            back.setEnabled(true);
            back.addListener(this);
            container.add(back);
            backButton = back;
            GameHelpers.createAttachedSprite(3, back, 6);
            TitleLabel backRef = backButton;
            int backMargin = UiTheme.margin;
            int backPadding = UiTheme.padding;
            GameHelpers.attachEffect(backRef, 1, 3, backMargin, backPadding, backPadding, backPadding);
            Container cycleContainer = root;
            TitleLabel cycle = new TitleLabel();
            cycle.weight = 2;
            cycle.canvas.playFrom(1373, 0);
            cycle.eventId = 14;
            cycle.setEnabled(true);
            cycle.addListener(this);
            cycleContainer.add(cycle);
            cycleButton = cycle;
            int cycleMargin = UiTheme.margin;
            int cyclePadding = UiTheme.padding;
            GameHelpers.attachEffect(cycle, 0, 3, cycleMargin, cyclePadding, cyclePadding, cyclePadding);
            GameHelpers.createAttachedSprite(4, cycleButton, 6);
            // The target panel's indent clears the widest button label by 8 pixels.
            int indent = maxLabelWidth + 8;
            StatusBarView panel = new StatusBarView();
            panel.setEnabled(true);
            LayoutParams style = panel.style = LayoutParams.DEFAULT;
            panel.indent = indent;
            TextBlock title = panel.primaryLabel = UiTheme.titleFont.createRenderer();
            panel.secondaryLabel = UiTheme.bodyFont.createRenderer();
            panel.minHeight = Math.max(60, title.source.lineHeight()) + 45;
            targetInfo = panel;
            ResultScreen results = new ResultScreen();
            resultScreen = results;
            results.eventId = 13;
            results.addListener(this);
            ListMenuWidget dialog = new ListMenuWidget();
            scriptDialog = dialog;
            dialog.eventId = 11;
            dialog.addListener(this);
            Slider messagePanel = new Slider(1);
            encounterDialog = messagePanel;
            messagePanel.eventId = 12;
            messagePanel.addListener(this);
            messageLog = new MessageLog();
            HudPanel hud = new HudPanel();
            hudPanel = hud;
            hud.player = player;
            TextLayout font = UiTheme.titleFont;
            (hud.goldText = font.createRenderer()).setColor(-1);
            (hud.xpLabel = font.createRenderer()).setColor(-1);
            hud.xpLabel.setText(0, Base.NLS("XP"));
            (hud.levelText = (!(font instanceof FontGlyphs) ? TextLayout.layouts[12] : font).createRenderer()).setColor(-1);
            hud.shownGold = -1;
            hud.shownXp = -1;
            AnimatedMesh[] sprites = AnimatedMesh.instances;
            hud.xpBarSprite = sprites[1361];
            hud.goldSprite = sprites[1363];
            hud.setEnabled(true);
            hud.barWidth = 282;
            font.lineHeight();
            HudPanel hudRef = hudPanel;
            hudRef.flags = hudRef.flags & ~2 | 2;
            hudRef.eventId = 3;
            hudRef.style = style;
            hudRef.addListener(this);
            HudPanel hudLayout = hudPanel;
            int hudMargin = UiTheme.margin;
            int hudPadding = UiTheme.padding;
            GameHelpers.attachEffect(hudLayout, 2, 3, hudMargin, hudPadding, hudPadding, hudPadding);
            // Both slots are allocated once. Their handles stay in tierHandle and pendingXp for
            // save, load and update.
            tierHandle = AppUtil.allocateSlot();
            pendingXp = AppUtil.allocateSlot();
            (targetMarker = new Animator()).playFrom(986, 0);
            (playerMarker = new Animator()).playFrom(969, 0);
            (dummyTarget = new EntityDef()).visible = false;
            ChildHolder[] objects = worldMap.items;
            int locationCount = 0;
            // Locations are the world map's children of kind 28. Their pixel position and sprite
            // come from their view's fixed-point position.
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].kind == 28) {
                    locationCount++;
                }
            }
            locations = new EntityDef[locationCount];
            int next = 0;
            for (int i = 0; i < objects.length; i++) {
                ChildHolder object = objects[i];
                if (object.kind == 28) {
                    EntityDef entity = (EntityDef) object;
                    Animator view = (Animator) entity.child;
                    entity.x = (short) (view.posX >> 16);
                    entity.y = (short) (view.posY >> 16);
                    entity.spriteId = view.clipIndex;
                    locations[next] = entity;
                    next++;
                }
            }
            int length = locations.length;
            // The batch reserves one tile per location.
            if (tileBatch == null) {
                tileBatch = new TileBatch();
            }
            TileBatch batch = tileBatch;
            AnimationSet sheet = AnimatedMesh.figureSet;
            Actor page = sheet.sprites[0];
            batch.atlas = sheet;
            batch.renderer = page.texture;
            batch.reserve(length);
            PopupLocationInfo pointer = new PopupLocationInfo();
            cursor = pointer;
            pointer.x = GameHost.viewportWidth / 2 << 16;
            pointer.y = GameHost.viewportHeight / 2 << 16;
            pointer.visibleUntil = -1;
            Animator pointerSprite = new Animator();
            pointer.sprite = pointerSprite;
            pointerSprite.playClip(991);
            buttonLink = GameHelpers.createAttachedSprite(2, null, 7);
            GameHelpers.createAttachedSprite(5, hudPanel, 4);
        }
        // A non-empty buffer is loaded and re-saved right away. Otherwise a new game starts with
        // the opening script.
        if (buffer != null && buffer.remaining() != 0) {
            load(buffer);
            save();
            return;
        }
        newGame(true);
    }

    public final void reveal(EntityDef entity) {
        // Already visible entities keep their single tile.
        if (entity.visible) {
            return;
        }
        entity.visible = true;
        short spriteId = entity.spriteId;
        AnimatedMesh sprite = AnimatedMesh.instances[spriteId];
        int[] frameData = AnimatedMesh.cellInfo;
        int first = sprite.baseOffset;
        int frame = frameData[first] & 0xffff;
        int packed = frameData[first + 1];
        // The low 12 bits and the next 12 bits are sign-extended and packed into the two 16-bit
        // halves.
        int size = packed << 20 >> 20 & 0xffff | packed << 8 >> 20 << 16;
        // append a tile for the entity to the batch
        TileBatch batch = tileBatch;
        // Position packs x in the high half and y in the low half.
        int position = entity.x << 16 | entity.y;
        int slot = batch.directionIndex;
        batch.directionIndex = slot + 1;
        batch.packedX[slot] = position;
        batch.packedY[slot] = (short) (size & 0xffff) | (short) (size >> 16) << 16;
        batch.flips[slot] = (byte) 0;
        batch.colors[slot] = -1;
        batch.tileIndices[slot] = (short) frame;
        batch.dirty = true;
        batch.dirtyStart = Math.min(batch.dirtyStart, slot);
        batch.dirtyEnd = Math.max(batch.dirtyEnd, slot);
        // The id parked at this slot is reused, and the tile's slot is recorded under it. The
        // swap-remove in continueScript keeps these in step.
        short id = batch.sortedIndices[slot];
        batch.slotIndices[id] = (short) slot;
        entity.tileIndex = id;
    }

    @Override
    public final void onPointerMove(int x, int y) {
        // Ignored when the touch belongs to a widget or the marker is moving.
        if (uiTouchState != 0) {
            return;
        }
        if (state == 3) {
            return;
        }
        int dx = x - dragStartX;
        int dy = y - dragStartY;
        lastDragTime = GameHost.inputCounter;
        // 21845 is one third of 65536, so the release velocity is a third of the last step per
        // pixel.
        velX = dx * 21845;
        velY = dy * 21845;
        if (!dragging) {
            // Panning starts only after the threshold. Afterwards each move pans by its delta from
            // the last position.
            dragging = Math.abs(dx) > dragThreshold || Math.abs(dy) > dragThreshold;
        }
        if (dragging) {
            dragStartX = x;
            dragStartY = y;
            cameraX = AppUtil.clampInt(cameraX - (dx << 16), 0, maxCameraX);
            cameraY = AppUtil.clampInt(cameraY - (dy << 16), 0, maxCameraY);
        }
    }

    public final void assignMover(UnitMover mover, EntityDef target) {
        int moverState = mover.state;
        // Active or ready movers are left alone. A finished one is reset before reassignment.
        if (moverState == 2 || moverState == 3) {
            return;
        }
        if (moverState == 4) {
            mover.state = 0;
            mover.target = null;
            mover.counter = mover.priority;
        }
        // A mover with a target is tracked once. The batch is flushed after any change.
        if (mover.setTarget(target)) {
            if (mover.target != null) {
                ObjectStack list = movers;
                if (!list.contains(mover)) {
                    list.push(mover);
                }
            }
            tileBatch.flushDirty();
        }
    }

    @Override
    public final void onPointerDown(int x, int y) {
        uiTouchState = 0;
        // Widgets get the touch first. If one takes focus, the map ignores the rest of the
        // gesture.
        root.onPointerDown(x, y);
        if (root.hasFocus()) {
            uiTouchState = 1;
            return;
        }
        if (state == 3) {
            return;
        }
        // A new touch stops any fling and starts drag tracking from here.
        dragging = false;
        velocityX = 0;
        velocityY = 0;
        dragStartX = x;
        dragStartY = y;
        velX = 0;
        velY = 0;
    }

    public final void save() {
        ByteBuffer2 buffer = saveBuffer;
        buffer.clear();
        buffer.writeLong(lastSaveTime = saveTime);
        buffer.writeByte(AppUtil.getSlotValue(tierHandle));
        playerState.save(buffer);
        buffer.writeShort(achievementFlags);
        buffer.writeInt(totalGold);
        buffer.writeInt(totalKills);
        buffer.writeShort(winStreak);
        buffer.writeInt(totalDistance);
        buffer.writeInt(turn);
        // reserve room for the entity count, written once it is known
        buffer.gapEnd = buffer.position;
        // gapEnd marks the spot left for the count, which is written after the loop.
        buffer.skip(2);
        int i = 0;
        int written = 0;
        while (true) {
            EntityDef[] all = locations;
            if (i >= all.length) {
                break;
            }
            EntityDef entity = all[i];
            // Only locations with something to store are written, each with its id.
            if (entity.hasEffect()) {
                buffer.writeLong(entity.id);
                entity.writeOptional(buffer);
                written++;
            }
            i++;
        }
        // The count is written back into the gap, and writing continues at the end.
        int end = buffer.position;
        buffer.position = buffer.gapEnd;
        buffer.gapEnd = end;
        buffer.writeShort(written);
        int resume = buffer.position;
        buffer.position = buffer.gapEnd;
        buffer.gapEnd = resume;
        ObjectStack list = this.monsters;
        int count = list.size;
        buffer.writeShort(count);
        for (int j = 0; j < count; j++) {
            ((NetworkEntity) list.elements[j]).writeOptional(buffer);
        }
        // Shops are written by index with six item slots each. load reads them back by the same
        // index.
        buffer.writeShort(this.shops.length);
        int j = 0;
        while (true) {
            StageRecord[] all = this.shops;
            if (j >= all.length) {
                break;
            }
            StageRecord shop = all[j];
            buffer.writeInt(shop.restockTurn);
            int writtenItems = 0;
            int slot = 0;
            while (writtenItems < 6) {
                buffer.writeShort(shop.stats[slot]);
                writtenItems++;
                slot++;
            }
            j++;
        }
        buffer.gapEnd = buffer.position;
        buffer.skip(2);
        UnitMover[] allMovers = UnitMover.pool;
        int moverCount = 0;
        // Only movers with a nonzero state are written, with state-specific data mirroring load.
        for (int k = 0; k < 254; k++) {
            UnitMover mover = allMovers[k];
            if (mover.state != 0) {
                buffer.writeLong(mover.hashKey);
                buffer.writeByte(mover.state);
                int moverState = mover.state;
                if (moverState != 1) {
                    if (moverState != 2) {
                        if (moverState == 3) {
                            buffer.writeInt(mover.objectiveMask);
                        }
                    } else {
                        EntityDef target = mover.target;
                        buffer.writeLong(target != null ? target.id : 0L);
                    }
                } else {
                    buffer.writeByte(mover.counter);
                }
                moverCount++;
            }
        }
        int moversEnd = buffer.position;
        buffer.position = buffer.gapEnd;
        buffer.gapEnd = moversEnd;
        buffer.writeShort(moverCount);
        int moversResume = buffer.position;
        buffer.position = buffer.gapEnd;
        buffer.gapEnd = moversResume;
        // Standing on an encounter saves its origin's position. load finds the encounter there
        // again by coordinates.
        EntityDef here = location;
        if (here instanceof NetworkEntity) {
            here = ((NetworkEntity) here).origin;
        }
        buffer.writeShort(here.x);
        buffer.writeShort(here.y);
        // The whole buffer is XORed with a random stream keyed by a fresh 32-bit value kept in
        // saveKey.
        AppUtil.xorWithRandomStream(saveKey = AppUtil.nextBits(32), (byte[]) buffer.data, 0, buffer.position);
        GameHost.instance.dirty = true;
    }

    @Override
    public final void onPointerUp(int x, int y) {
        if (dragging) {
            // A drag released within 792 input units of its last move becomes a fling.
            if (GameHost.inputCounter - lastDragTime < 792) {
                velocityX = velX;
                velocityY = velY;
            }
            dragging = false;
            return;
        }
        int current = state;
        if (current == 3) {
            return;
        }
        // Touches that started on a widget finish there. Otherwise an idle tap selects.
        if (uiTouchState == 1) {
            root.onPointerUp(x, y);
            return;
        }
        if (current == 2) {
            selectAt(x, y);
        }
    }

    public final SpriteData pickEncounter(int level) {
        // The scratch arrays are sized once to the number of definitions.
        if (this.encounterCandidates == null) {
            SpriteData[] all = encounters;
            this.encounterWeights = new int[all.length];
            this.encounterCandidates = new SpriteData[all.length];
        }
        int[] weights = this.encounterWeights;
        SpriteData[] candidates = this.encounterCandidates;
        int i = 0;
        int count = 0;
        int total = 0;
        while (true) {
            SpriteData[] all = encounters;
            if (i >= all.length) {
                break;
            }
            SpriteData encounter = all[i];
            short minLevel = encounter.width;
            // Eligible definitions cover the level inclusively. Their weight comes from their own
            // table at that level.
            if (minLevel <= level) {
                short maxLevel = encounter.effect;
                if (level <= maxLevel) {
                    int weight = AppUtil.interpolateTable(encounter.coords, minLevel, maxLevel, level);
                    candidates[count] = encounter;
                    weights[count] = weight;
                    total += weight;
                    count++;
                }
            }
            i++;
        }
        if (count == 0) {
            return null;
        }
        // The chosen definition is shared, so its label is overwritten with a random name from
        // string group 12.
        SpriteData chosen = candidates[AppUtil.weightedPick(count, total, 0, weights)];
        chosen.label = TextTable.getString(12, AppUtil.randomUpTo((TextTable.offsets[12] >> 16 & 0xff) - 1));
        return chosen;
    }

    @Override
    public final void onScroll(int dx, int dy) {
        if (uiTouchState != 0) {
            return;
        }
        // Scrolling sets a fling a third of the scroll delta, against its direction.
        velocityX = -dx * 21845;
        velocityY = -dy * 21845;
    }

    public final void setTier(int tier, boolean pass) {
        // The pass flag is bit 0x10 beside the tier in the low bits, as getTier expects.
        int passFlag = pass ? 16 : 0;
        AppUtil.setSlotValue(tierHandle, tier | passFlag);
    }

    public final void showEncounterIntro(NetworkEntity encounter) {
        disableHud();
        hideControls();
        this.encounterDialog.detach();
        Slider dialog = this.encounterDialog;
        String description = encounter.description;
        int padding = UiTheme.padding;
        // The text wraps to the viewport minus padding and 116 pixels. The dialog is at least 100
        // pixels tall.
        int width = GameHost.viewportWidth - padding * 2 - 116;
        TextBlock content = (TextBlock) dialog.image;
        content.setText(16, content.source.wrapText(width, description));
        dialog.value = Math.max(content.getHeight(), 100);
        dialog.state = 3;
        dialog.max = GameHelpers.scaledHeight();
        root.add(this.encounterDialog);
        root.setFocused(this.encounterDialog);
        // Showing the intro also reveals the encounter, so render draws it and newStage fights it
        // next time.
        encounter.visible = true;
        SoundEffect.playRandomVariant(1184);
    }

    // selects the next quest target, building the list on the first call
    public final void cycleTargets(boolean announce) {
        // On the first call after a reset, the list holds the active quest's unfinished
        // objectives, or else every tracked giver's target sorted by compare.
        int index = this.cycleIndex;
        ObjectStack list = this.cycleList;
        if (index == -1) {
            list.clear();
            UnitMover mover = (UnitMover) activeMovers.elements[0];
            if (mover != null) {
                EntryRecord[] objectives = mover.steps;
                for (int i = 0; i < objectives.length; i++) {
                    EntityDef target = objectives[i].entry;
                    if (target != null && (mover.objectiveMask & 1 << i) != 0) {
                        list.push(target);
                    }
                }
                this.cycleMessage = mover.label;
            } else {
                ObjectStack tracked = movers;
                int size = tracked.size;
                for (int i = 0; i < size; i++) {
                    EntityDef target = ((UnitMover) tracked.elements[i]).target;
                    if (target != null && !list.contains(target)) {
                        list.push(target);
                    }
                }
                AppUtil.sort(this, list.elements, 0, list.size);
                this.cycleMessage = null;
            }
            this.cycleIndex = 0;
        }
        int size = list.size;
        int current = this.cycleIndex;
        if (current >= size) {
            return;
        }
        EntityDef target = (EntityDef) list.elements[current];
        if (target == null) {
            return;
        }
        // Advances with wraparound. A target with an encounter on it selects the encounter.
        this.cycleIndex = (current + 1) % size;
        NetworkEntity encounter = findEncounterAt(target.x, target.y);
        selected = encounter != null ? encounter : target;
        if (announce) {
            String message = this.cycleMessage;
            if (message != null) {
                messageLog.addMessage(message);
            }
        }
        centerOn(selected);
        showTargetInfo(selected);
        updateButtons();
    }
}
