/*
 * Hosts the game on an Android SurfaceView. init creates the Toolkit, fills the static key and
 * gamepad tables and registers for surface and display callbacks, and it must run before any event
 * arrives. Surface callbacks drive the Toolkit through start, sizeChanged, pause and resume,
 * coordinated by the static started, paused and surfaceReady flags. Touch, mouse, keyboard,
 * trackball and joystick events are converted to game coordinates and codes and forwarded to
 * gameLoop, while gamepad input updates GamepadState.buttonStates and is reported through
 * gamepadState.host. onMeasure picks the backing buffer size, which may be smaller than the view
 * after a GPU timing test.
 */
package mojo;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import app.util.AppUtil;

import net.hexage.reaper.MainActivity;

public final class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, DisplayManager.DisplayListener {
    /**
     * Set between surfaceCreated and surfaceDestroyed; pauseGame only pauses while it is true.
     */
    public static boolean surfaceReady;
    public GameLoop gameLoop;
    public static boolean focused;
    /**
     * Becomes true on the first surfaceChanged, which starts the Toolkit instead of only resizing
     * it.
     */
    public static boolean started;
    public static final InputDeviceTracker deviceTracker;
    public static final GamepadState gamepadState;
    /**
     * Maps an Android key code to a game key code for codes 0..164; an entry of 0 means unmapped.
     */
    public static final int[] keyMap;
    public SurfaceHolder holder;
    public int surfaceWidth;
    public int surfaceHeight;
    public float dpi;
    /**
     * Multipliers from view pixels to game coordinates, applied with rounding in handleMotion and
     * dispatchTouchEvent.
     */
    public float scaleX;
    public float scaleY;
    /**
     * Holds GameHost.frameCounter at the last press; a release in the same frame counts as a tap.
     */
    public int pressToken;
    /**
     * Position of the first pointer's ACTION_DOWN, reported as the tap point when the touch ends
     * in the same frame.
     */
    public int pressX;
    public int pressY;
    /**
     * Set by pauseGame and cleared by surfaceChanged when the Toolkit is resumed, so each pause
     * pairs with one resume.
     */
    public static boolean paused;
    public Toolkit toolkit;

    /**
     * Clamps key codes above 164 to the last table entry, which init leaves at 0, so they return
     * -1. Any shift state (meta bits 0x1, 0x40, 0x80) adds 256 and any ctrl state (0x1000..0x4000)
     * adds 512. For example, key code 29 with shift gives 65 | 256 = 321.
     */
    public static int mapKeyCode(int keyCode, KeyEvent keyEvent) {
        int mapped = GameSurfaceView.keyMap[Math.min(keyCode, 164)];
        if (mapped == 0) {
            return -1;
        }
        int metaState = keyEvent.getMetaState();
        if (((metaState & 193) != 0)) {
            mapped |= 256;
        }
        if (((metaState & 28672) != 0)) {
            mapped |= 512;
        }
        return mapped;
    }

    /**
     * Builds the Toolkit and copies its gameLoop, then registers this view as the holder callback
     * so surface events reach surfaceCreated, surfaceChanged and surfaceDestroyed.
     */
    public void init(Window window) {
        this.toolkit = new Toolkit();
        this.gameLoop = this.toolkit.gameLoop;
        this.toolkit.create(this);
        this.setKeepScreenOn(true);
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        // Format 4 is PixelFormat.RGB_565, requested only on SDK levels below 9.
        if (SDK.sdkInt < 9) {
            this.holder.setFormat(4);
        }
        GameSurfaceView.deviceTracker.inputManager = (InputManager) Platform.activity.getSystemService("input");
        int smallestScreenWidthDp = Platform.configuration.smallestScreenWidthDp;
        GamepadState.active = GameSurfaceView.gamepadState;
        GameSurfaceView.gamepadState.host = GameLoop.instance;
        // Android key codes to gamepad button ids
        byte[] buttonMap = GamepadState.buttonMap;
        buttonMap[4] = 2;
        buttonMap[82] = 1;
        // The d-pad codes 19..22 map to 9, 10, 11 and 12, the same bits dispatchGenericMotionEvent
        // sets for hat up, down, left and right.
        buttonMap[21] = 11;
        buttonMap[22] = 12;
        buttonMap[19] = 9;
        buttonMap[20] = 10;
        buttonMap[23] = 13;
        buttonMap[109] = 2;
        buttonMap[108] = 1;
        buttonMap[96] = 3;
        buttonMap[97] = 4;
        buttonMap[99] = 5;
        buttonMap[100] = 6;
        buttonMap[102] = 7;
        buttonMap[103] = 8;
        buttonMap[106] = 18;
        buttonMap[107] = 23;
        // Android key codes to game key codes
        int[] keyMap = GameSurfaceView.keyMap;
        keyMap[4] = 2;
        keyMap[82] = 1;
        keyMap[111] = 96;
        keyMap[19] = 97;
        keyMap[20] = 98;
        keyMap[21] = 99;
        keyMap[22] = 100;
        keyMap[23] = 13;
        keyMap[122] = 101;
        keyMap[123] = 102;
        keyMap[92] = 103;
        keyMap[93] = 104;
        keyMap[66] = 106;
        keyMap[124] = 107;
        keyMap[67] = 109;
        keyMap[112] = 108;
        keyMap[28] = 108;
        keyMap[61] = 110;
        // Key codes 29..54 become 65..90 and 7..16 become 48..57 (29 + 36 = 65, 7 + 41 = 48).
        for (int keyCode = 29; keyCode <= 54; keyCode++) {
            keyMap[keyCode] = keyCode + 36;
        }
        for (int keyCode = 7; keyCode <= 16; keyCode++) {
            keyMap[keyCode] = keyCode + 41;
        }
        keyMap[68] = 33;
        keyMap[69] = 34;
        keyMap[70] = 35;
        keyMap[71] = 36;
        keyMap[72] = 37;
        keyMap[73] = 38;
        keyMap[74] = 39;
        keyMap[75] = 40;
        keyMap[55] = 41;
        keyMap[56] = 42;
        keyMap[76] = 43;
        keyMap[62] = 44;
        // Key codes 144..153 become 128..137.
        for (int keyCode = 144; keyCode <= 153; keyCode++) {
            keyMap[keyCode] = keyCode - 16;
        }
        keyMap[154] = 138;
        keyMap[155] = 139;
        keyMap[156] = 140;
        keyMap[157] = 141;
        keyMap[158] = 143;
        keyMap[160] = 142;
        // Key codes 131..142 become 113..124.
        for (int keyCode = 131; keyCode <= 142; keyCode++) {
            keyMap[keyCode] = keyCode - 18;
        }
        keyMap[120] = 125;
        keyMap[121] = 126;
        keyMap[57] = 146;
        keyMap[58] = 146;
        keyMap[59] = 144;
        keyMap[60] = 144;
        keyMap[113] = 145;
        keyMap[114] = 145;
        keyMap[143] = 154;
        keyMap[115] = 155;
        keyMap[116] = 156;
        ((DisplayManager) this.getContext().getSystemService("display")).registerDisplayListener(this, null);
        // Focus is requested so that key events reach this view without a touch first.
        this.setFocusable(true);
        this.setFocusedByDefault(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }

    /**
     * Handles mouse-class events. Coordinates are scaled and rounded: x 100.4 with scaleX 2 gives
     * (int) 201.3 = 201.
     */
    public void handleMotion(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        float motionX = motionEvent.getX();
        float motionY = motionEvent.getY();
        int screenX = (int) (motionX * this.scaleX + 0.5f);
        int screenY = (int) (motionY * this.scaleY + 0.5f);
        int buttonState = motionEvent.getButtonState();
        switch (actionMasked) {
            // ACTION_MOVE and ACTION_HOVER_MOVE only report position and buttons.
            case 2:
            case 7: {
                this.sendMouse(screenX, screenY, buttonState, motionEvent.getMetaState());
                break;
            }
            // ACTION_SCROLL: axes 10 and 9 are horizontal and vertical scroll, scaled by 12 with
            // the vertical direction inverted.
            case 8: {
                float hScroll = motionEvent.getAxisValue(10);
                float vScroll = motionEvent.getAxisValue(9);
                this.gameLoop.pointerScroll(hScroll * 12.0f, vScroll * -12.0f);
                break;
            }
            // An ACTION_BUTTON_PRESS with only the primary button down records the frame. An
            // ACTION_BUTTON_RELEASE to no buttons in that same frame also fires a tap.
            case 11:
            case 12: {
                int frameCount = GameHost.frameCounter;
                if (actionMasked == 11 && buttonState == 1) {
                    this.pressToken = frameCount;
                } else if (actionMasked == 12 && this.pressToken == frameCount && buttonState == 0) {
                    this.gameLoop.pointerTap(screenX, screenY);
                }
                this.sendMouse(screenX, screenY, buttonState, motionEvent.getMetaState());
                break;
            }
        }
    }

    /**
     * Adds 256 for shift and 512 for ctrl to the button bits, the same flags mapKeyCode adds to
     * key codes.
     */
    public void sendMouse(int x, int y, int buttons, int metaState) {
        if ((metaState & 1) != 0) {
            buttons |= 256;
        }
        if ((metaState & 4096) != 0) {
            buttons |= 512;
        }
        this.gameLoop.mouseChanged(x, y, buttons);
    }

    /**
     * Joystick moves (source bits 0x1000010 with ACTION_MOVE) take the gamepad path and
     * mouse-source events go to handleMotion. All other events are consumed without action.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        int eventSource = motionEvent.getSource();
        if (((eventSource & 0x1000010) == 0x1000010) && motionEvent.getAction() == 2) {
            // A result of -1 means no slot is available for this device, and the event is consumed
            // and ignored.
            int mapped = GameSurfaceView.gamepadState.slotFor(motionEvent);
            if (mapped == -1) {
                return true;
            }
            float lX = motionEvent.getAxisValue(0);
            float lY = motionEvent.getAxisValue(1);
            float rX = motionEvent.getAxisValue(11);
            float rY = motionEvent.getAxisValue(14);
            // Each trigger takes the larger of two axes (LTRIGGER or BRAKE, RTRIGGER or GAS), so
            // either reporting style works.
            float lT = Math.max(motionEvent.getAxisValue(17), motionEvent.getAxisValue(23));
            float rT = Math.max(motionEvent.getAxisValue(18), motionEvent.getAxisValue(22));
            // Bit slot + 16 of gamepadMask marks the slot as active. An inactive controller can
            // only announce itself: a stick pushed past 0.6 sets its pendingConnect bit and calls
            // configurationChanged. The bit check means this happens once.
            if (((Platform.gamepadMask & 1 << mapped + 16) == 0)) {
                float lStickMax = Math.max(Math.abs(lX), Math.abs(lY));
                float rStickMax = Math.max(Math.abs(rX), Math.abs(rY));
                if (lStickMax > 0.6f || rStickMax > 0.6f) {
                    int pendingConnect = GamepadState.pendingConnect;
                    int mask = 1 << mapped;
                    if ((pendingConnect & mask) == 0) {
                        GamepadState.pendingConnect = pendingConnect | mask;
                        GameSurfaceView.gamepadState.host.configurationChanged();
                    }
                }
            } else {
                int dpadX = 0;
                int dpadY = 0;
                float hatX = motionEvent.getAxisValue(15);
                float hatY = motionEvent.getAxisValue(16);
                // Hat axes beyond ±0.5 select d-pad bits: left 11, right 12, up 9, down 10.
                if (hatX < -0.5f) {
                    dpadX = 11;
                } else if (hatX > 0.5f) {
                    dpadX = 12;
                }
                if (hatY < -0.5f) {
                    dpadY = 9;
                } else if (hatY > 0.5f) {
                    dpadY = 10;
                }
                // Example: hatX -1 and hatY 1 give 1 << 11 | 1 << 10 = 0xC00.
                int hatState = 1 << dpadX | 1 << dpadY;
                int[] arr = GamepadState.buttonStates;
                // replace the d-pad bits (9..12) with the current hat state
                hatState = arr[mapped] = (arr[mapped] & ~7680 | hatState);
                // Axes become 16.16 fixed point, so 1.0 is 65536.
                int leftX = (int) (lX * 65536.0f);
                int leftY = (int) (lY * 65536.0f);
                int rightX = (int) (rX * 65536.0f);
                int rightY = (int) (rY * 65536.0f);
                int leftTrigger = (int) (lT * 65536.0f);
                int rightTrigger = (int) (rT * 65536.0f);
                // Dead zones use the larger of |x| and |y|, so both axes of a stick pass or zero
                // together. 16000 - mag >> 31 is -1 only when mag exceeds 16000: a stick at 0.2
                // (13107) reports 0, while one at 0.5 (32768) reports its values. The triggers use
                // 5000 in the same way.
                int leftStickMag = Math.max(Math.abs(leftX), Math.abs(leftY));
                int rightStickMag = Math.max(Math.abs(rightX), Math.abs(rightY));
                // all-ones masks only when the value is past its dead zone
                int leftDeadzone = 16000 - leftStickMag >> 31;
                int rightDeadzone = 16000 - rightStickMag >> 31;
                int leftTriggerMask = 5000 - leftTrigger >> 31;
                int rightTriggerMask = 5000 - rightTrigger >> 31;
                GameSurfaceView.gamepadState.host.gamepadChanged(
                        mapped,
                        leftX & leftDeadzone,
                        leftY & leftDeadzone,
                        rightX & rightDeadzone,
                        rightY & rightDeadzone,
                        leftTrigger & leftTriggerMask,
                        rightTrigger & rightTriggerMask,
                        hatState);
            }
            return true;
        } else if ((eventSource & 8194) == 8194) {
            this.handleMotion(motionEvent);
            return true;
        } else {
            return true;
        }
    }

    /**
     * ACTION_UP and ACTION_DOWN go to onKeyUp and onKeyDown; ACTION_MULTIPLE passes its character
     * string as text entry. Any other action is consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        switch (keyEvent.getAction()) {
            case 1: {
                return this.onKeyUp(keyEvent.getKeyCode(), keyEvent);
            }
            case 0: {
                return this.onKeyDown(keyEvent.getKeyCode(), keyEvent);
            }
            case 2: {
                this.gameLoop.textEntry(keyEvent.getCharacters());
                break;
            }
        }
        return true;
    }

    /**
     * Mouse-source events are rerouted to handleMotion. Pointer ids are masked to 0..15.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if ((motionEvent.getSource() & 8194) == 8194) {
            this.handleMotion(motionEvent);
            return true;
        }
        int action = motionEvent.getAction();
        int maskedAction = action & 255;
        int index, id;
        float x, y;
        int sx, sy;
        // ACTION_MOVE reports every pointer as down at its new position.
        if (maskedAction == 2) {
            int pointerCount = motionEvent.getPointerCount();
            for (index = 0; index < pointerCount; ++index) {
                x = motionEvent.getX(index);
                y = motionEvent.getY(index);
                id = motionEvent.getPointerId(index) & 15;
                sx = (int) (x * this.scaleX + 0.5f);
                sy = (int) (y * this.scaleY + 0.5f);
                this.gameLoop.touchChanged(id, sx, sy, 1);
            }
        } else if (maskedAction != 1 && maskedAction != 3) {
            index = (action & 65280) >> 8;
            x = motionEvent.getX(index);
            y = motionEvent.getY(index);
            id = motionEvent.getPointerId(index) & 15;
            // The down flag below is 1 ^ ((a >> 2 ^ a) & 1): a = 0 or 5 gives 1, while a = 6 gives
            // (1 ^ 6) & 1 = 1, which is flipped to 0.
            sx = (int) (x * this.scaleX + 0.5f);
            sy = (int) (y * this.scaleY + 0.5f);
            // 1 for a pointer going down, 0 for a pointer going up
            this.gameLoop.touchChanged(id, sx, sy, 1 ^ (maskedAction >> 2 ^ maskedAction) & 1);
            // Only the first pointer's ACTION_DOWN sets the tap frame and position.
            if (maskedAction == 0) {
                this.pressToken = GameHost.frameCounter;
                this.pressX = sx;
                this.pressY = sy;
            }
        } else {
            // ACTION_UP or ACTION_CANCEL clears all touches. If either arrives in the same frame
            // as the ACTION_DOWN, it also fires a tap at the press position.
            this.gameLoop.touchCancel();
            int frameCount = GameHost.frameCounter;
            if (this.pressToken == frameCount) {
                this.gameLoop.pointerTap(this.pressX, this.pressY);
            }
        }
        return true;
    }

    /**
     * Trackball press and release act as game key 13 in mode 1, the code init assigns to the d-pad
     * center. Movement passes the raw relative deltas to pointerScroll.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case 0: {
                this.gameLoop.keyPressed(1, 13);
                break;
            }
            case 1: {
                this.gameLoop.keyReleased(1, 13);
                break;
            }
            case 2: {
                this.gameLoop.pointerScroll(motionEvent.getX(), motionEvent.getY());
                break;
            }
        }
        return true;
    }

    /**
     * Stops input-device notifications first, then pauses the Toolkit, but only after start and
     * with a ready, sized surface. The paused flag blocks a second pause until surfaceChanged
     * resumes. restoreBlocked records whether an activity result is pending at that moment.
     */
    public void pauseGame() {
        if (GameSurfaceView.deviceTracker.inputManager != null) {
            GameSurfaceView.deviceTracker.inputManager.unregisterInputDeviceListener(GameSurfaceView.deviceTracker);
        }
        if (started && !paused && surfaceReady && this.surfaceWidth != 0) {
            GameSurfaceView.paused = true;
            GameHost.restoreBlocked = MainActivity.awaitingActivityResult;
            this.toolkit.pause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The configuration is stored before notifying, so configurationChanged sees the new
        // values; no notice is sent before the loop starts.
        Platform.configuration = configuration;
        if (this.gameLoop.isStarted()) {
            this.gameLoop.configurationChanged();
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // getDisplay returns null when the view is not attached; changes to other displays are
        // ignored.
        Display display = this.getDisplay();
        if (display == null) {
            return;
        }
        if (displayId != display.getDisplayId()) {
            return;
        }
        if (this.gameLoop.isStarted()) {
            this.gameLoop.displayChanged();
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    /**
     * Pairs with the registerDisplayListener call in init.
     */
    @Override
    protected void onDetachedFromWindow() {
        ((DisplayManager) this.getContext().getSystemService("display")).unregisterDisplayListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Gamepad-source keys (source bits 0x401) update button bits; other keys go to text entry and
     * keyPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        int eventSource = keyEvent.getSource();
        if ((eventSource & 1025) == 1025) {
            // key codes of 128 and above fall back to entry 0
            int buttonMapped = GamepadState.buttonMap[keyCode & ((keyCode - 128) >> 31)];
            // Turns an entry of 0 into -1 and leaves ids of 1 and up unchanged, because (0 - 1) >>
            // 31 is -1 and (n - 1) >> 31 is 0 for n ≥ 1.
            int buttonId = buttonMapped | (buttonMapped - 1) >> 31;
            if (buttonId == -1) {
                return true;
            }
            int deviceId = GameSurfaceView.gamepadState.slotFor(keyEvent);
            if (deviceId == -1) {
                return true;
            }
            // Key downs from a controller whose slot is not active are dropped; onKeyUp handles
            // connecting it.
            if (((Platform.gamepadMask & 1 << deviceId + 16) == 0)) {
                return true;
            }
            int oldState = GamepadState.buttonStates[deviceId];
            int newState = oldState | 1 << buttonId;
            GamepadState.buttonStates[deviceId] = newState;
            GameSurfaceView.gamepadState.host.gamepadChanged(deviceId, newState);
            return true;
        } else {
            // While a dialog is open, the key's character is also sent as text. This runs before
            // the repeat filter, so a held key keeps typing.
            if (Platform.dialogOpen) {
                int unicodeChar = keyEvent.getUnicodeChar();
                if (unicodeChar != 0) {
                    this.gameLoop.textEntry((char) unicodeChar);
                }
            }
            // Auto-repeat downs are consumed without a second keyPressed.
            int repeatCount = keyEvent.getRepeatCount();
            if (repeatCount > 0) {
                return true;
            }
            int mappedCode = GameSurfaceView.mapKeyCode(keyCode, keyEvent);
            // Returning false lets the framework handle keys the game does not map.
            if (mappedCode == -1) {
                return false;
            }
            // Sources with keyboard bits 0x101 use mode 6; any other source uses mode 1.
            int mode = (eventSource & 257) == 257 ? 6 : 1;
            this.gameLoop.keyPressed(mode, mappedCode);
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        int eventSource = keyEvent.getSource();
        if ((eventSource & 1025) == 1025) {
            int buttonMapped = GamepadState.buttonMap[keyCode & ((keyCode - 128) >> 31)];
            int buttonId = buttonMapped | (buttonMapped - 1) >> 31;
            if (buttonId == -1) {
                return true;
            }
            int slot = GameSurfaceView.gamepadState.slotFor(keyEvent);
            if (slot == -1) {
                return true;
            }
            // A button release from an inactive slot requests a connection once through
            // pendingConnect and configurationChanged, like a stick push in
            // dispatchGenericMotionEvent.
            if (((Platform.gamepadMask & 1 << slot + 16) == 0)) {
                int connectMask = GamepadState.pendingConnect;
                int slotMask = 1 << slot;
                if ((connectMask & slotMask) == 0) {
                    GamepadState.pendingConnect = connectMask | slotMask;
                    GameSurfaceView.gamepadState.host.configurationChanged();
                }
                return true;
            } else {
                int oldState = GamepadState.buttonStates[slot];
                // Clears only this button's bit and leaves the hat bits and other buttons as they
                // are.
                int newState = oldState & ~(1 << buttonId);
                GamepadState.buttonStates[slot] = newState;
                GameSurfaceView.gamepadState.host.gamepadChanged(slot, newState);
                return true;
            }
        } else {
            int mapped = GameSurfaceView.mapKeyCode(keyCode, keyEvent);
            if (mapped == -1) {
                return false;
            }
            int mode = (eventSource & 257) == 257 ? 6 : 1;
            this.gameLoop.keyReleased(mode, mapped);
            return true;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            SDK.viewHelper.layout(this, left, top, right, bottom);
        }
    }

    /**
     * Measures as landscape, so the larger side becomes the width, and an unspecified mode falls
     * back to 1280 or 720. Example: 720 x 1280 is measured as 1280 x 720.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Display display = this.getDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        this.dpi = Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size2 = MeasureSpec.getSize(heightMeasureSpec);
        int mode2 = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == 0) {
            size = 1280;
        }
        if (mode2 == 0) {
            size2 = 720;
        }
        int maximum = Math.max(size, size2);
        int minimum = Math.min(size, size2);
        // packed as width << 16 | height, or 0 for none
        int selectedResolution = Manifest.selectResolution(maximum, minimum, this.dpi);
        int actualWidth;
        int actualHeight;
        if (selectedResolution != 0) {
            // Example: 0x050002D0 unpacks to 1280 x 720.
            actualWidth = selectedResolution >> 16;
            actualHeight = selectedResolution & 65535;
        } else {
            actualWidth = maximum;
            actualHeight = minimum;
        }
        // A selected width equal to the full width keeps the layout-sized buffer without a GPU
        // test.
        boolean defaultResolution = actualWidth == maximum;
        if (!defaultResolution) {
            // Otherwise a GPU timing for maximum * minimum pixels is stored in GameHost.apiLevel.
            // A result of 235 or more still keeps the full size; a lower result fixes the buffer
            // at the selected resolution.
            GameHost.apiLevel = AppUtil.gpuFrameTime(maximum * minimum, this.toolkit.ensureRenderer());
            GameHost.instance.getClass();
            defaultResolution = GameHost.apiLevel >= 235;
        }
        if (defaultResolution) {
            this.holder.setSizeFromLayout();
        } else {
            this.holder.setFixedSize(actualWidth, actualHeight);
        }
        // The view itself always takes the full landscape size; only the surface buffer can be
        // smaller.
        this.setMeasuredDimension(maximum, minimum);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus calls applyFocus; losing focus only clears the flag.
        GameSurfaceView.focused = hasFocus;
        if (hasFocus) {
            SDK.viewHelper.applyFocus(this, false);
        }
    }

    public void setOverscan(boolean value) {
    }

    public void setRefreshRateTarget(int target) {
    }

    /**
     * The first call starts the Toolkit with the initial sizes. Later calls are ignored while the
     * activity is not visible; otherwise a paused Toolkit is resumed before it receives the new
     * view and surface sizes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        if (!started) {
            GameSurfaceView.started = true;
            this.toolkit.sizeChanged(viewWidth, viewHeight, this.dpi, width, height);
            this.toolkit.start();
            return;
        }
        if (!MainActivity.visible) {
            return;
        }
        if (GameSurfaceView.paused) {
            GameSurfaceView.paused = false;
            this.toolkit.resume();
        }
        this.toolkit.sizeChanged(viewWidth, viewHeight, this.dpi, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        GameSurfaceView.surfaceReady = true;
        Display display = this.getDisplay();
        if (display != null) {
            float refreshRate = display.getRefreshRate();
            Math.round(refreshRate);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // pauseGame runs before surfaceReady is cleared, because it only pauses while the surface
        // is still ready.
        this.pauseGame();
        GameSurfaceView.surfaceReady = false;
    }

    static {
        deviceTracker = new InputDeviceTracker();
        gamepadState = new GamepadState();
        GameSurfaceView.gamepadState.emptySlot = -1;
        // The 165 entries cover key codes 0..164, the range mapKeyCode clamps to.
        keyMap = new int[165];
    }

    public GameSurfaceView(Context context) {
        super(context);
    }
}
