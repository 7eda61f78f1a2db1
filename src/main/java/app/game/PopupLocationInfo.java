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
