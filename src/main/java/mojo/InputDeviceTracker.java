package mojo;

import android.hardware.input.InputManager;

/**
 * Frees a gamepad's slot when the pad is disconnected. Registered while the activity is resumed.
 */
public final class InputDeviceTracker implements InputManager.InputDeviceListener {
    public InputManager inputManager;

    @Override
    public void onInputDeviceAdded(int deviceId) {
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        GamepadState.active.release(deviceId);
    }
}
