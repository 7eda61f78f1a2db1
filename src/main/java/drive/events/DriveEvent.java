/*
 * Common type for Drive events: a Parcelable that reports an integer event kind.
 */
package drive.events;

import android.os.Parcelable;

public interface DriveEvent
extends Parcelable {
    public int getEventType();
}
