/*
 * Checks two platform services under Robolectric. One is the table of four gamepad slots, with its
 * effect on Platform.flags and gamepadMask; the other is the app's private save files and the byte
 * digest. Slots are looked up through a synthetic key event that differs only in its device id.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.view.KeyEvent;

import java.io.OutputStream;
import java.math.BigInteger;
import net.hexage.reaper.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    private static int slotOf(int deviceId) {
        // Builds a KeyEvent with action 1 (ACTION_UP) and key code 96 (BUTTON_A) from the given
        // device.
        return GameSurfaceView.gamepadState.slotFor(new KeyEvent(0, 0, 1, 96, 0, 0, deviceId, 0));
    }

    @Test
    public void padsTakeSlotsInOrderAndNavigateOnceEnabled() {
        GamepadState pads = GameSurfaceView.gamepadState;
        pads.host = new GameLoop();
        Platform.flags = 1;
        Platform.gamepadMask = 0;
        Platform.configuration = new Configuration();
        Platform.configuration.keyboard = Configuration.KEYBOARD_QWERTY;
        Platform.configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // A new device takes the lowest free slot, a known device keeps its slot, and a fifth
        // device gets -1 while four are taken.
        assertEquals(0, slotOf(7));
        assertEquals(1, slotOf(9));
        assertEquals(0, slotOf(7));
        assertEquals(2, slotOf(3));
        assertEquals(3, slotOf(4));
        assertEquals(-1, slotOf(5));
        // Slot 1 is marked as newly connected. updateFlags moves it into gamepadMask as bit 17,
        // clears the pending bits, and with a hard keyboard shown sets flags to 1 | 4 | 16.
        GamepadState.pendingConnect = 1 << 1;
        Platform.updateFlags();
        assertEquals(1 << 17, Platform.gamepadMask);
        assertEquals(0, GamepadState.pendingConnect);
        assertEquals(1 | 4 | 16, Platform.flags);
        // Releasing device 9 frees slot 1 and clears its mask bit, so device 5, refused before,
        // now gets slot 1.
        pads.release(9);
        assertEquals(0, Platform.gamepadMask);
        assertEquals(1, slotOf(5));
        Platform.configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        Platform.updateFlags();
        // With no pad connected and the keyboard hidden, only the starting bit is left.
        assertEquals(1, Platform.flags);
    }

    @Test
    public void savesAreReadWholeOrNullAndDigestsCoverTheGivenLength() throws Exception {
        Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
        try (OutputStream out = Platform.activity.openFileOutput("1", 0)) {
            out.write(new byte[] {4, 5, 6});
        }
        // loadSave returns the whole content of the private file named after the slot number.
        assertArrayEquals(new byte[] {4, 5, 6}, Platform.loadSave(1));
        // Slot 0 has no file, so the result is null.
        assertNull(Platform.loadSave(0));
        // Only the first 3 bytes, abc, are hashed; the 128-bit result is compared as 32 hex
        // digits.
        byte[] digest = Platform.digest("abcdef".getBytes(), 3);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new BigInteger(1, digest)));
    }
}
