package app.game;

import android.os.Bundle;

public final class PopupLocationInfo {
    public Object anchor;
    public int gravity;
    public int displayId;
    public int left;
    public int top;
    public int right;
    public int bottom;
    // GameController's gamepad cursor on the map is held in this class too: its clip, position
    // (16.16), stick axes, how long the stick has been held and the time it stays shown until.
    public Object sprite;
    public int x;
    public int y;
    public int axisX;
    public int axisY;
    public int holdTime;
    public int visibleUntil;

    /**
     * anchor is not written into the bundle. Only the gravity, displayId and bounds ints are.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("popupLocationInfo.gravity", gravity);
        bundle.putInt("popupLocationInfo.displayId", displayId);
        bundle.putInt("popupLocationInfo.left", left);
        bundle.putInt("popupLocationInfo.top", top);
        bundle.putInt("popupLocationInfo.right", right);
        bundle.putInt("popupLocationInfo.bottom", bottom);
        return bundle;
    }
}
