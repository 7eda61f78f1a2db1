/*
 * Parcelable Drive event holding a DriveId and an int of change flags. getEventType reports kind
 * 1, and writeToParcel writes the two values as fields 2 and 3 inside one object header.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

import java.util.Locale;

import creators.IndexedCreator;
import parcel.ParcelWriter;
import safeparcel.AbstractParcelable;

public final class ChangeEvent
extends AbstractParcelable
implements DriveEvent {
    public static final Parcelable.Creator<ChangeEvent> CREATOR = new IndexedCreator(17);
    public final int changeFlags;
    public final DriveId driveId;

    public ChangeEvent(DriveId driveId, int changeFlags) {
        this.driveId = driveId;
        this.changeFlags = changeFlags;
    }

    @Override
    public final int getEventType() {
        return 1;
    }

    @Override
    public final String toString() {
        Object[] args = new Object[]{this.driveId, this.changeFlags};
        // Flags print in hexadecimal, so a changeFlags of 10 shows as changeFlags=a.
        return String.format(Locale.US, "ChangeEvent [id=%s,changeFlags=%x]", args);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned here goes to finishObjectHeader, which has to run after every
        // field has been written.
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 2, this.driveId, flags, false);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.changeFlags);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
