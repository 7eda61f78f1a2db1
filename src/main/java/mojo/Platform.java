package mojo;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.ReferenceQueue;
import java.security.MessageDigest;
import java.util.HashMap;

import app.signin.GoogleSignInHelper;

import billing.BillingService;

import net.hexage.reaper.MainActivity;

/**
 * The device side of the engine: the running activity and its services, the feature bits the game
 * reads, and the private files. MainActivity fills the activity fields before anything else runs.
 */
public final class Platform {
    public static MainActivity activity;
    public static Context context;
    public static GameSurfaceView surfaceView;
    public static Configuration configuration;
    public static BillingService billingService;
    public static int flags;
    public static int gamepadMask;
    public static boolean dialogOpen;
    public static long installTime;
    public static HashMap<String, String> settingsMap;
    public static String deviceId;
    public static long deviceSalt;
    public static String deviceModel;
    public static ImageLoader imageLoader;
    public static final ReferenceQueue referenceQueue = new ReferenceQueue();
    public static final HashMap pendingReleases = new HashMap();
    public static final HashMap<Integer, byte[]> saveHashes = new HashMap<>();
    public static final Object fileLock = new Object();

    public static boolean hasFeature(int feature) {
        return (flags & 1 << feature) != 0;
    }

    /**
     * Enables the gamepad slots that asked to connect, then sets bit 2 while a hardware keyboard is
     * out and bit 4 while a d-pad or an enabled gamepad can navigate.
     */
    public static void updateFlags() {
        gamepadMask |= GamepadState.pendingConnect << 16;
        GamepadState.pendingConnect = 0;
        Configuration config = configuration;
        int bits = 0;
        if (config.keyboard == Configuration.KEYBOARD_QWERTY && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            bits |= 4;
        }
        if (config.navigation == Configuration.NAVIGATION_DPAD || gamepadMask >> 16 != 0) {
            bits |= 16;
        }
        flags = flags & ~20 | bits;
    }

    public static BitStreamReader openReader(AssetFile file) {
        return new BitStreamReader(file.readBytes(), 0, file.length);
    }

    /**
     * Reads the private file named after the slot, or returns null when it is missing or unreadable.
     */
    public static byte[] loadSave(int slot) {
        synchronized (fileLock) {
            File file = activity.getFileStreamPath(String.valueOf(slot));
            if (!file.exists()) {
                return null;
            }
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                input.readFully(data);
                return data;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The MD5 digest of the first length bytes: 16 bytes.
     */
    public static byte[] digest(byte[] data, int length) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, length);
            return md5.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static BillingService getBillingService() {
        return billingService;
    }

    public static GoogleSignInHelper getSignInHelper() {
        return GoogleSignInHelper.instance;
    }

    public static boolean stringsEqual(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /**
     * The tag names one language or lists several, as "ru,uk".
     */
    public static boolean matchesLocale(String lang, String tag) {
        return lang != null && tag.indexOf(lang) != -1;
    }

    public static void logException(Throwable t) {
        Log.w("TRuntime.Platform", t);
    }
}
