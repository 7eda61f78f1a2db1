package mojo;

import android.view.InputEvent;

/**
 * Gives each gamepad one of four slots, in the order the pads first send input, and keeps each
 * slot's button bits. Platform.gamepadMask says which slots are enabled.
 */
public final class GamepadState {
    public static GamepadState active;
    public static final byte[] buttonMap = new byte[128];
    public static final int[] buttonStates = new int[4];
    public static final int[] buttonFlags = new int[4];
    public static int pendingConnect;
    public GameLoop host;
    /** What slotFor answers for a pad that gets no slot. */
    public int emptySlot;
    private final int[] deviceIds = new int[4];
    private int usedSlots;

    public int slotFor(InputEvent event) {
        int deviceId = event.getDeviceId();
        int free = this.emptySlot;
        for (int slot = 0; slot < 4; slot++) {
            if ((this.usedSlots & 1 << slot) == 0) {
                if (free == this.emptySlot) {
                    free = slot;
                }
            } else if (this.deviceIds[slot] == deviceId) {
                return slot;
            }
        }
        if (free != this.emptySlot) {
            this.usedSlots |= 1 << free;
            this.deviceIds[free] = deviceId;
            buttonStates[free] = 0;
        }
        return free;
    }

    /**
     * Frees the slot of a pad that went away. The slot is disabled, so the next pad in it has to
     * ask to connect again.
     */
    public void release(int deviceId) {
        for (int slot = 0; slot < 4; slot++) {
            if ((this.usedSlots & 1 << slot) != 0 && this.deviceIds[slot] == deviceId) {
                this.usedSlots &= ~(1 << slot);
                buttonStates[slot] = 0;
                pendingConnect &= ~(1 << slot);
                Platform.gamepadMask &= ~(1 << slot + 16);
                this.host.configurationChanged();
            }
        }
    }
}
