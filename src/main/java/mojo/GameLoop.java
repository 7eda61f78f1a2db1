/*
 * Runs the game's frame cycle. Platform callbacks store input in fields, ring buffers and touch or
 * gamepad bitmasks, and each one bumps an input change counter; nextFrame later drains all of this
 * in fixed stages. Deferred work uses two event channels that share a pooled EventNode free list
 * guarded by eventsLock. The first is a min-heap of pre-frame events keyed by due frame; the
 * second is a newest-first list of post-frame events that is reversed before dispatch. The static
 * appStage records which stage of nextFrame is running. workStart sets application, which
 * dispatchInput and nextFrame read, and also sets up render buffers, theme and random state.
 */
package mojo;

import app.game.GameApp;
import app.game.GameHelpers;
import app.game.UiTheme;
import app.menu.SplashActivity;
import app.mesh.RenderContext;
import app.mesh.RenderPass;
import app.mesh.RenderTarget;
import app.util.AppUtil;
import game.render.ColorValue;

public final class GameLoop extends Screen
{
    /**
     * Action codes carried by events queued for actionCallback; runAction switches on the same
     * values 1, 2 and 3, and the public callers pass these as literals.
     */
    protected static final int ACTION_CONFIGURATION_CHANGED = 3;
    protected static final int ACTION_DISPLAY_CHANGED = 2;
    protected static final int ACTION_SCREEN_CHANGED = 1;
    /**
     * Values written to appStage by nextFrame, in this order: PRE, INPUT, UPDATE, PAINT, POST, and
     * NONE between frames.
     */
    public static final int APPSTAGE_INPUT = 2;
    public static final int APPSTAGE_NONE = 0;
    public static final int APPSTAGE_PAINT = 4;
    public static final int APPSTAGE_POST = 5;
    public static final int APPSTAGE_PRE = 1;
    public static final int APPSTAGE_UPDATE = 3;

    /**
     * Layout of one pad's record in gamepadData: slot 0 holds the buttons and slots 1 to 6 hold
     * the axes. With a stride of 7, pad 2 starts at index 14.
     */
    private static final int GAMEPAD_BUTTONS = 0;
    private static final int GAMEPAD_LT = 5;
    private static final int GAMEPAD_LX = 1;
    private static final int GAMEPAD_LY = 2;
    private static final int GAMEPAD_RT = 6;
    private static final int GAMEPAD_RX = 3;
    private static final int GAMEPAD_RY = 4;
    private static final int GAMEPAD_STRIDE = 7;
    private static final int MAX_GAMEPADS = 4;
    /**
     * Ring buffer sizes. Indices wrap with & 15 and & 63, so these must stay powers of two that
     * match those masks.
     */
    private static final int MAX_KEY_EVENTS = 16;
    private static final int MAX_TEXT_EVENTS = 64;
    private static final int MAX_TOUCHES = 16;

    public static int appStage;
    public static GameLoop instance;

    /**
     * Holds the inputChange value at the latest accelerometer sample.
     */
    private int accelerometerChange;
    private int accelerometerX;
    private int accelerometerY;
    private int accelerometerZ;
    protected GameHost application;
    /**
     * Head of the post-frame list, linked through postNext, with the newest event first.
     */
    private EventNode eventsListPost;
    private int gamepadStateChange;
    /**
     * Incremented by every input callback. dispatchInput returns at once when it still equals
     * inputChangeDispatched.
     */
    private int inputChange;
    private int inputChangeDispatched;
    /**
     * Write index (keysCursor) and read index (keysDispatched) of keysBuffer; the ring is empty
     * when they are equal.
     */
    private int keysCursor;
    private int keysDispatched;
    private int mouseButtons;
    /**
     * Set to the inputChange value at the mouse update, so being greater than
     * inputChangeDispatched means the mouse changed since the last dispatch.
     */
    private int mouseStateChange;
    protected int mouseX;
    protected int mouseY;
    private boolean paused;
    private int pointerHoverState;
    private float pointerScrollX;
    private float pointerScrollY;
    private int pointerTapState;
    private float pointerZoomDelta;
    private int textCursor;
    private int textDispatched;
    protected GameToolkit toolkit;
    /**
     * Bit i is set while touch i is down; touchX and touchY keep each touch's last position.
     */
    private volatile int touchState;
    private int touchStateDispatched;
    private final int[] touchX = new int[MAX_TOUCHES];
    private final int[] touchY = new int[MAX_TOUCHES];
    private final int[] keysBuffer = new int[MAX_KEY_EVENTS];
    private final char[] textBuffer = new char[MAX_TEXT_EVENTS];
    private final int[] gamepadData = new int[MAX_GAMEPADS * GAMEPAD_STRIDE];
    /**
     * Scratch array for the pad being dispatched; only the first six entries are filled.
     */
    private final int[] gamepadAxis = new int[8];
    private final EventLock eventsLock = new EventLock();
    private final EventQueue eventsQueuePre = new EventQueue();
    private final RunnableCallback runnableCallback = new RunnableCallback();
    private final ActionCallback actionCallback = new ActionCallback();

    public GameLoop() {
        // The heap is 1-based with its root at index 1, so 17 slots hold 16 nodes before it has to
        // grow.
        eventsQueuePre.heap = new EventNode[MAX_KEY_EVENTS+1];
        GameLoop.instance = this;
    }

    /**
     * Walks the chain through next and dispatches each node's action and data to its target. Each
     * node's fields are saved and cleared, and the node goes back to the shared pool before its
     * handler runs, so a handler that queues new events can reuse it.
     */
    private void dispatchEvents(EventNode node) {
        while (node != null) {
            int action = node.action;
            Object data = node.data;
            EventTarget target = node.target;
            EventNode next = node.next;
            node.action = 0;
            node.frame = 0;
            node.data = null;
            node.target = null;
            // return the node to the free pool before dispatching
            this.eventsLock.lock();
            node.poolNext = EventNode.pool;
            EventNode.pool = node;
            this.eventsLock.unlock();
            // Called after unlock, so eventsLock is not held while target code runs.
            target.dispatchEvent(action, data);
            node = next;
        }
    }

    /**
     * Takes the whole post list under the lock and relinks it through next in reverse. For
     * example, posting A, B, C gives C to B to A through postNext and A to B to C through next, so
     * events dispatch in posting order.
     */
    private void dispatchPostEvents() {
        if (this.eventsListPost == null) return;
        this.eventsLock.lock();
        EventNode node1 = this.eventsListPost;
        EventNode data = null;
        // reverse the posted list so events are dispatched in posting order
        while (node1 != null) {
            node1.next = data;
            EventNode tmp = node1.postNext;
            data = node1;
            node1 = tmp;
        }
        this.eventsListPost = null;
        this.eventsLock.unlock();
        this.dispatchEvents(data);
    }

    /**
     * Repeatedly calls pollDue with the current GameHost.inputCounter until it returns null, links
     * the returned nodes through next in the order returned, and dispatches the chain after
     * unlocking.
     */
    private void dispatchPreEvents() {
        if (this.eventsQueuePre.size == 0) return;
        this.eventsLock.lock();
        int now = GameHost.inputCounter;
        EventNode node = this.eventsQueuePre.pollDue(now);
        if (node != null) {
            EventNode listNode = node;
            EventNode nexListNode = this.eventsQueuePre.pollDue(now);
            while (nexListNode != null) {
                listNode.next = nexListNode;
                listNode = nexListNode;
                nexListNode = this.eventsQueuePre.pollDue(now);
            }

            // Ends the chain; dispatchEvents never clears next, so a recycled node may still point
            // at an old node.
            listNode.next = null;
        }
        this.eventsLock.unlock();
        this.dispatchEvents(node);
    }

    /**
     * The x, y and z values and the change stamp are only stored here.
     */
    public void accelerometerChanged(int x, int y, int z) {
        this.accelerometerX = x;
        this.accelerometerY = y;
        this.accelerometerZ = z;
        this.accelerometerChange = ++this.inputChange;
    }

    /**
     * Queues action 3 for actionCallback with no frame lag, due at the current input counter.
     */
    public void configurationChanged() {
        this.preFrameEvent(0, this.actionCallback, 3, null);
    }

    public void create(GameToolkit toolkit) {
        this.toolkit = toolkit;
    }

    /**
     * Converts stored input into activity callbacks, in this order: touches, mouse, gamepads, tap,
     * scroll, keys, text. Touch handling compares the dispatched touch mask with the current one.
     * If no touch is down and one goes down, the result is pointerDown; if it stays down,
     * pointerMove; if it lifts, pointerUp. With several touches, the remaining single touch drives
     * moves.
     */
    public final void dispatchInput() {
        int inputChangeDispatched = this.inputChangeDispatched;
        int inputChange = this.inputChange;
        if (inputChange == inputChangeDispatched) {
            return;
        }
        this.inputChangeDispatched = inputChange;
        GameHost application = this.application;
        int touchState = this.touchState;
        int touchStateDispatched = this.touchStateDispatched;
        int touchAny = touchStateDispatched | touchState;
        if (touchAny != 0) {
            int[] touchX = this.touchX;
            int[] touchY = this.touchY;
            // unless the activity handles the touches itself, map them onto a single pointer
            if (!application.activity.handleTouches(touchStateDispatched, touchState, touchX, touchY)) {
                // Example: dispatched 0b01 and current 0b11 give changed 0b10. Two bits are in
                // play and none was released, so the else branch sends pointerMove at touch 1.
                int touchChanged = touchStateDispatched ^ touchState;
                if (Integer.bitCount(touchAny) == 1) {
                    if (touchState != 0) {
                        int index = Integer.numberOfTrailingZeros(touchState);
                        int x = touchX[index];
                        int y = touchY[index];
                        if (touchStateDispatched == 0) {
                            application.activity.pointerDown(x, y);
                        } else {
                            application.activity.pointerMove(x, y);
                        }
                    } else {
                        int index = Integer.numberOfTrailingZeros(touchChanged);
                        int x = touchX[index];
                        int y = touchY[index];
                        application.activity.pointerUp(x, y);
                    }
                } else if ((~touchState & touchChanged) != 0) {
                    if (touchState == 0) {
                        int index = Integer.numberOfTrailingZeros(touchChanged);
                        int x = touchX[index];
                        int y = touchY[index];
                        application.activity.pointerUp(x, y);
                    } else if (Integer.bitCount(touchState) == 1) {
                        int index = Integer.numberOfTrailingZeros(touchState);
                        int x = touchX[index];
                        int y = touchY[index];
                        application.activity.pointerMove(x, y);
                    }
                } else {
                    int pressed = touchChanged & touchState;
                    if (pressed != 0) {
                        int index = Integer.numberOfTrailingZeros(pressed);
                        int x = touchX[index];
                        int y = touchY[index];
                        application.activity.pointerMove(x, y);
                    }
                }
            }
            // Recorded even when the activity handled the touches itself, so the next comparison
            // starts from this state.
            this.touchStateDispatched = touchState;
        }
        if (this.mouseStateChange > inputChangeDispatched) {
            int mouseX = this.mouseX;
            int mouseY = this.mouseY;
            int mouseButtons = this.mouseButtons;
            // activityStateCode holds the button bits from the previous dispatch; only the low
            // four bits are compared.
            int previousButtons = application.activityStateCode;
            application.activityStateCode = mouseButtons & 0xf;
            Activity activity = application.activity;
            int buttons = mouseButtons & 0xf;
            int changed = previousButtons ^ buttons;
            if (changed != 0) {
                while (changed != 0) {
                    // Isolates the lowest changed bit; the loop clears it after handling, so each
                    // changed button is handled once, lowest first.
                    int bit = -changed & changed;
                    // button index: number of bits below the changed one (4-bit popcount)
                    int below = bit - 1;
                    int pairs = below - ((below >> 1) & 5);
                    int button = ((pairs >> 2) & 3) + (pairs & 3);
                    // Only button 0 makes pointer calls. Releasing button 1 sends keyReleased(1,
                    // 1), and other button changes send nothing.
                    if ((buttons & bit) != 0) {
                        if (button == 0) {
                            activity.pointerDown(mouseX, mouseY);
                        }
                    } else if (button == 0) {
                        activity.pointerUp(mouseX, mouseY);
                    } else if (button == 1) {
                        activity.keyReleased(1, 1);
                    }
                    changed &= ~bit;
                }
            } else if ((mouseButtons & 1) != 0) {
                activity.pointerMove(mouseX, mouseY);
            }
        }
        // Handles each pad whose bit is set, lowest pad first. The mapped button state is stored
        // in application.counters at slot pad + 8, so gamepadEvent receives both the previous and
        // the current mapping.
        int gamepadStateChange = this.gamepadStateChange;
        if (gamepadStateChange != 0) {
            this.gamepadStateChange = 0;
            int[] gamepadData = this.gamepadData;
            int[] gamepadAxis = this.gamepadAxis;
            while (gamepadStateChange != 0) {
                int bit = -gamepadStateChange & gamepadStateChange;
                gamepadStateChange &= ~bit;
                int pad = Integer.numberOfTrailingZeros(bit);
                int offset = pad * GAMEPAD_STRIDE;
                int buttons = gamepadData[offset];
                gamepadAxis[0] = gamepadData[offset + 1];
                gamepadAxis[1] = gamepadData[offset + 2];
                gamepadAxis[2] = gamepadData[offset + 3];
                gamepadAxis[3] = gamepadData[offset + 4];
                gamepadAxis[4] = gamepadData[offset + 5];
                gamepadAxis[5] = gamepadData[offset + 6];
                int slot = pad + 8;
                int[] counters = application.counters;
                int previous = counters[slot];
                int current = counters[slot] = application.activity.mapGamepadButtons(gamepadAxis, buttons);
                application.activity.gamepadEvent(pad, previous, current, gamepadAxis);
            }
        }
        // The tap is packed as y << 16 | x; x comes back from the low 16 bits and y from an
        // arithmetic shift. For example, (100, 200) packs to 13107300 and unpacks to 100 and 200.
        // The tap is sent as a press followed at once by a release.
        int pointerTapState = this.pointerTapState;
        if (pointerTapState != 0) {
            this.pointerTapState = 0;
            int x = pointerTapState & 0xffff;
            int y = pointerTapState >> 16;
            application.activity.pointerDown(x, y);
            application.activity.pointerUp(x, y);
        }
        if (this.pointerZoomDelta != 0.0f) {
            this.pointerZoomDelta = 0.0f;
        }
        // Scroll amounts build up across callbacks and are cast to int, which truncates toward
        // zero (2.7 becomes 2). Both totals are then reset, so the dropped fraction does not carry
        // over.
        float pointerScrollX = this.pointerScrollX;
        if (pointerScrollX != 0.0f || this.pointerScrollY != 0.0f) {
            float pointerScrollY = this.pointerScrollY;
            this.pointerScrollY = 0.0f;
            this.pointerScrollX = 0.0f;
            application.activity.scroll((int) pointerScrollX, (int) pointerScrollY);
        }
        if (this.pointerHoverState != 0) {
            this.pointerHoverState = 0;
        }
        int keysCursor = this.keysCursor;
        int keysDispatched = this.keysDispatched;
        if (keysDispatched != keysCursor) {
            while (keysDispatched != keysCursor) {
                // Entry layout: key in the low 16 bits, modifiers in bits 24 to 27, and bit 31 set
                // for a release. keyPressed(2, 65) gives 0x02000041, which is positive; the
                // matching release is 0x82000041, which is negative.
                int entry = this.keysBuffer[keysDispatched];
                int key = entry & 0xffff;
                int modifiers = (entry >> 24) & 0xf;
                // releases carry the sign bit
                if (entry > 0) {
                    int code = application.activity.translateKey(key);
                    application.activity.keyPressed(modifiers, code);
                } else {
                    int code = application.activity.translateKey(key);
                    application.activity.keyReleased(modifiers, code);
                }
                // Wraps the read index with the same mask that keyPressed and keyReleased use.
                keysDispatched = (keysDispatched + 1) & 15;
            }
            this.keysDispatched = keysDispatched;
        }
        // Typed characters go on after the keys, in the order they came.
        int textCursor = this.textCursor;
        while (this.textDispatched != textCursor) {
            application.activity.textEntry(this.textBuffer[this.textDispatched]);
            this.textDispatched = (this.textDispatched + 1) & 63;
        }
    }

    public void displayChanged() {
        this.preFrameEvent(0, this.actionCallback, 2, null);
    }

    /**
     * Updates only the button word and leaves the axes from earlier calls; pad * 7 equals
     * GAMEPAD_STRIDE. pad must be 0 to 3 to stay inside the 28-entry array.
     */
    public void gamepadChanged(int pad, int buttons) {
        this.gamepadData[pad * 7] = buttons;
        this.gamepadStateChange |= 1 << pad;
        ++this.inputChange;
    }

    /**
     * Stores the full pad record and marks the pad in the change mask; dispatchInput reads it on
     * the next frame.
     */
    public void gamepadChanged(int pad, int lx, int ly, int rx, int ry, int lt, int rt, int buttons) {
        int offset = pad * GAMEPAD_STRIDE;
        int[] data = this.gamepadData;
        data[offset] = buttons;
        data[offset+1] = lx;
        data[offset+2] = ly;
        data[offset+3] = rx;
        data[offset+4] = ry;
        data[offset+5] = lt;
        data[offset+6] = rt;
        this.gamepadStateChange |= 1 << pad;
        ++this.inputChange;
    }

    public GameToolkit getToolkit() {
        return this.toolkit;
    }

    /**
     * Queues the runnable as event data for runnableCallback with action 0, due at the current
     * input counter.
     */
    public void invokeLater(Base runnable) {
        this.preFrameEvent(0, this.runnableCallback, 0, runnable);
    }

    /**
     * Packs the modifiers above the key. dispatchInput keeps only the low 16 bits of the key and 4
     * bits of modifiers, so higher bits are dropped.
     */
    public void keyPressed(int modifiers, int key) {
        this.keysBuffer[this.keysCursor] = modifiers << 24 | key;
        this.keysCursor = (this.keysCursor + 1) & 15;
        ++this.inputChange;
    }

    public void keyReleased(int modifiers, int key) {
        // Same packing as keyPressed, plus the sign bit that marks a release.
        this.keysBuffer[this.keysCursor] = modifiers << 24 | 0x80000000 | key;
        this.keysCursor = (this.keysCursor + 1) & 15;
        ++this.inputChange;
    }

    public void mouseChanged(int x, int y, int buttons) {
        this.mouseX = x;
        this.mouseY = y;
        this.mouseButtons = buttons;
        this.mouseStateChange = ++this.inputChange;
    }

    /**
     * One frame: due pre-frame events, then input, then the activity update and chain rebuild,
     * then painting, then post-frame events. After that, frame and input counters advance and
     * endFrame runs. Code reading appStage can tell which of these stages it is in.
     */
    public final void nextFrame(long frameTime) {
        appStage = 1;
        this.dispatchPreEvents();
        appStage = 2;
        this.dispatchInput();
        appStage = 3;
        GameHost host = this.application;
        host.activity.updateFrame();
        host.renderBatch.rebuildChain();
        appStage = 4;
        host = this.application;
        RenderContext context = host.renderBatch;
        context.bindTarget(context.currentTarget);
        host.activity.renderFrame();
        // Ordered passes run with the write mask set to -1 and framebuffer 0 bound, and the
        // previous framebuffer is restored afterwards. A pass renders only when its outputTarget
        // differs from the last target seen, starting from currentTarget, so consecutive passes to
        // the same target render only the first.
        int count = context.orderedCount;
        if (count != 0) {
            GameRegistry.setWriteMask(-1);
            int framebuffer = GameRegistry.boundFramebuffer;
            GameRegistry.bindFramebuffer(0);
            RenderTarget target = context.currentTarget;
            for (int i = 0; i < count; ++i) {
                RenderPass pass = context.orderedPasses[i];
                if (target != pass.outputTarget) {
                    pass.render();
                    target = pass.outputTarget;
                }
            }
            GameRegistry.bindFramebuffer(framebuffer);
            // Marks the pending render state as applied once the passes have run.
            GameRegistry.appliedState = GameRegistry.pendingState;
        }
        appStage = 5;
        this.dispatchPostEvents();
        appStage = 0;
        host = this.application;
        ++GameHost.frameCounter;
        // inputCounter is the clock that preFrameEvent due times are measured against; it advances
        // by touchCounter each frame.
        GameHost.inputCounter = (GameHost.inputCounter + GameHost.touchCounter);
        host.activity.endFrame();
    }

    public void pointerHover(int x, int y) {
        this.pointerHoverState = (y<<16) | x;
        ++this.inputChange;
    }

    public void pointerScroll(float dx, float dy) {
        this.pointerScrollX += dx;
        this.pointerScrollY += dy;
        ++this.inputChange;
    }

    public void pointerTap() {
        this.pointerTapState = (this.touchY[0] << 16) | this.touchX[0];
        ++this.inputChange;
    }

    public void pointerTap(int x, int y) {
        this.pointerTapState = (y<<16) | x;
        ++this.inputChange;
    }

    public void pointerZoom(float delta) {
        this.pointerZoomDelta += delta;
        ++this.inputChange;
    }

    /**
     * Reuses a pooled node when one exists, otherwise allocates one, and pushes it at the list
     * head; dispatchPostEvents reverses the list later.
     */
    public void postFrameEvent(EventTarget target, int action, Object data) {
        EventNode node;
        this.eventsLock.lock();
        node = EventNode.pool;
        if(node != null) {
            EventNode.pool = node.poolNext;
            node.poolNext = null;
        } else {
            node = new EventNode();
        }

        node.action = action;
        node.data = data;
        node.target = target;
        node.postNext = this.eventsListPost;
        this.eventsListPost = node;
        this.eventsLock.unlock();
    }

    /**
     * The due frame is GameHost.inputCounter plus frameLag, so a lag of 0 makes the event due at
     * the next pre-frame stage.
     */
    public void preFrameEvent(int frameLag, EventTarget target, int action, Object data) {
        this.eventsLock.lock();
        EventNode node = EventNode.pool;
        if (node != null) {
            EventNode.pool = node.poolNext;
            node.poolNext = null;
        } else {
            node = new EventNode();
        }
        node.action = action;
        node.data = data;
        node.target = target;
        node.frame = GameHost.inputCounter + frameLag;
        EventQueue queue = this.eventsQueuePre;
        int newSize = queue.size + 1;
        queue.size = newSize;
        EventNode[] buffer = queue.heap;
        // size counts from 1. The heap doubles when the new size reaches its length, so index
        // newSize is always valid; with 17 slots, the 17th insert grows it to 34.
        if (newSize >= buffer.length) {
            EventNode[] grown = new EventNode[buffer.length * 2];
            int oldLen = buffer.length;
            System.arraycopy(buffer, 0, grown, 0, oldLen);
            queue.heap = grown;
        }
        EventNode[] heap = queue.heap;
        int index = queue.size;
        heap[index] = node;
        // sift up the binary min-heap ordered by due frame
        while (index > 1) {
            int parent = index >> 1;
            EventNode parentNode = heap[parent];
            EventNode current = heap[index];
            // Compares the difference rather than the raw values, so frames close together still
            // order correctly across int wraparound. A tie stops the sift.
            if (parentNode.frame - current.frame <= 0) {
                break;
            }
            heap[parent] = current;
            heap[index] = parentNode;
            index = parent;
        }
        this.eventsLock.unlock();
    }

    /**
     * Action 1 reconfigures the surface and refreshes layout, action 2 reconfigures pacing, and
     * action 3 updates the toolkit configuration and then notifies the application. Other values
     * do nothing.
     */
    public void runAction(int action) {
        if (action != 1) {
            if (action != 2) {
                if (action == 3) {
                    this.toolkit.updateConfiguration();
                    this.application.configurationChanged();
                }
            } else {
                this.toolkit.configurePacing();
            }
        } else {
            this.toolkit.configureSurface();
            this.application.refreshLayout();
        }
    }

    @Override
    public void runLoop() {
        this.toolkit.gameloopRun();
    }

    public void screenChanged() {
        this.preFrameEvent(0, this.actionCallback, 1, null);
    }

    /**
     * Stores one char in the 64-entry ring and bumps inputChange.
     */
    public void textEntry(char ch) {
        this.textBuffer[this.textCursor] = ch;
        this.textCursor = (this.textCursor + 1) & 63;
        ++this.inputChange;
    }

    /**
     * Copies at most 64 characters into the ring, bumping inputChange once for the whole string.
     */
    public void textEntry(String text) {
        int limit = Math.min(text.length(), 64);
        for (int i = 0; i < limit; ++i) {
            char ch = text.charAt(i);
            this.textBuffer[this.textCursor] = ch;
            this.textCursor = (this.textCursor + 1) & 63;
        }
        ++this.inputChange;
    }

    /**
     * Clears every touch bit. dispatchInput then sees the drop against the dispatched mask and
     * reports a release.
     */
    public void touchCancel() {
        this.touchState = 0;
        ++this.inputChange;
    }

    public void touchChanged(int index, int x, int y, int down) {
        this.touchX[index] = x;
        this.touchY[index] = y;
        // down is expected to be 0 or 1. Example: index 2, down 1 and state 0b001 give 0b101.
        this.touchState = (down<<index) | (this.touchState & ~(1 << index));
        ++this.inputChange;
    }

    public void touchRelease(int mask) {
        // Clears the touch bits given in mask.
        this.touchState = ~mask & this.touchState;
        ++this.inputChange;
    }

    @Override
    public void workDestroy() {
        // Pauses first when not already paused, so the save path in workPause runs before the
        // toolkit is destroyed.
        if (!this.paused) {
            this.workPause();
        }
        this.toolkit.gameloopDestroy();
    }

    @Override
    public void workPause() {
        // Suspends the activity. State is saved and sent only when the app is loaded, restoring is
        // not blocked, and the app is marked dirty.
        this.paused = true;
        GameApp app = (GameApp)this.application;
        app.activity.setSuspended(true);
        if (app.loaded && !GameHost.restoreBlocked) {
            if (app.dirty) {
                app.persistState();
                app.sendSaveData();
            }
        }
        this.toolkit.gameloopPause();
    }

    @Override
    public void workResume() {
        // Clears the paused flag, resumes the toolkit, then runs an application update.
        this.paused = false;
        this.toolkit.gameloopResume();
        this.application.update();
    }

    @Override
    public void workStart() {
        // Starts the toolkit, adopts GameHost.instance as the application, and seeds
        // AppUtil.randomState from the nanosecond clock.
        this.toolkit.gameloopStart();
        GameApp app = GameHost.instance;
        this.application = app;
        AppUtil.randomState = System.nanoTime();
        GameHost.gameLoop = GameLoop.instance;
        GeometryData data = new GeometryData();
        // Builds two quads of geometry, uploads them into a new buffer that becomes
        // RenderContext.currentBatch, and then releases the local copy.
        data.allocate(8, 8194);
        data.setQuadUnit(0.0f, 1.0f, 0);
        data.setQuadUnit(1.0f, 0.0f, 4);
        (RenderContext.currentBatch = GameRegistry.createBuffer(8, 8194)).upload(data, 0, 0, 8);
        data.release();
        GameApp.instance2 = app;
        GameApp.pendingReset = false;
        UiTheme.instance = new UiTheme(0);
        UiTheme.splashBackground = -15661037;
        UiTheme.splashSprite = 1055;
        UiTheme.logoSprite = 1060;
        SplashActivity.defaultLayout = 9;
        float width = GameHost.width;
        // Width over height picks the splash art. 2400x1080 (2.22) takes 1062; 1920x1080 (1.78)
        // keeps 1060 and layout 9; 1024x768 (1.33) takes 1061 and layout 48.
        float ratio =  width / GameHost.height;
        if (ratio >= 2.0f) {
            UiTheme.logoSprite = 1062;
        } else {
            if (ratio < 1.61f) {
                UiTheme.logoSprite = 1061;
                SplashActivity.defaultLayout = 48;
            }
        }
        GameApp.started = GameHost.apiLevel < 0x64;
        GameApp.loadingDone = GameHost.apiLevel < 0x64;
        float[] weights = GameHelpers.rgbWeights;
        int length = weights.length;
        ColorValue matrix = GameHelpers.matrixPool;
        // 3x3, 3x4 or 4x4 weights are copied into the upper-left of the 4x4 matrix
        if (length != 9) {
            if (length != 12) {
                if (length == 16) {
                    matrix.m00 = weights[0];
                    matrix.m01 = weights[1];
                    matrix.m02 = weights[2];
                    matrix.m03 = weights[3];
                    matrix.m10 = weights[4];
                    matrix.m11 = weights[5];
                    matrix.m12 = weights[6];
                    matrix.m13 = weights[7];
                    matrix.m20 = weights[8];
                    matrix.m21 = weights[9];
                    matrix.m22 = weights[10];
                    matrix.m23 = weights[11];
                    matrix.m30 = weights[12];
                    matrix.m31 = weights[13];
                    matrix.m32 = weights[14];
                    matrix.m33 = weights[15];
                }
            } else {
                matrix.m00 = weights[0];
                matrix.m01 = weights[1];
                matrix.m02 = weights[2];
                matrix.m03 = weights[3];
                matrix.m10 = weights[4];
                matrix.m11 = weights[5];
                matrix.m12 = weights[6];
                matrix.m13 = weights[7];
                matrix.m20 = weights[8];
                matrix.m21 = weights[9];
                matrix.m22 = weights[10];
                matrix.m23 = weights[11];
            }
        } else {
            matrix.m00 = weights[0];
            matrix.m01 = weights[1];
            matrix.m02 = weights[2];
            matrix.m10 = weights[3];
            matrix.m11 = weights[4];
            matrix.m12 = weights[5];
            matrix.m20 = weights[6];
            matrix.m21 = weights[7];
            matrix.m22 = weights[8];
        }
        int x = 0;
        // y is the low three bits of the clock, so the generator advances 0 to 7 steps before
        // xorKey is drawn.
        int y = ((int) System.currentTimeMillis()) & 7;
        // advance the generator a time-dependent number of steps
        while (x < y) {
            AppUtil.nextMwc();
            x++;
        }
        AppUtil.xorKey = AppUtil.nextMwc();
        AppUtil.slotCount = 0;
        // Resets the 16-entry slot tables. handleToSlot starts at -1 in every entry, and freeSlots
        // lists 0 to 15.
        AppUtil.slotValues = new int[16];
        AppUtil.handleToSlot = new short[16];
        AppUtil.freeSlots = new short[16];
        x = 0;
        while (x < 16) {
            AppUtil.handleToSlot[x] = -1;
            AppUtil.freeSlots[x] = (short) x;
            x++;
        }
        app.refreshLayout();
        GameHost.transition = new ScreenTransition();
        (app.activity = new SplashActivity()).setSuspended(false);
        app.activity.setVisible(true);
        app.activity.setActive(true);
        app.configurationChanged();
        GameHost.lastTouchCode = 0;
        this.application.update();
        this.notifyRunning();
    }

    @Override
    public void workTransition(int fromState, int toState) {
        // Forwards the state change to the toolkit unchanged.
        this.toolkit.gameloopTransition(fromState, toState);
    }
}
