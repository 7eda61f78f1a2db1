/*
 * Parcelable Drive event of kind 2 for a finished operation. It holds the item's DriveId, one
 * tracking tag and a list of tracking tags, file descriptors for contents and metadata, a metadata
 * bundle, a status and a binder. The constructor stores each value as given. toString reports the
 * id, the status and the tag list, and writeToParcel emits all eight values as fields 2 to 9.
 */
package drive.events;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;

import java.util.ArrayList;
import java.util.Locale;

import creators.IndexedCreator;
import parcel.ParcelWriter;
import safeparcel.AbstractParcelable;

public final class CompletionEvent
extends AbstractParcelable
implements DriveEvent {
    public static final Parcelable.Creator<CompletionEvent> CREATOR = new IndexedCreator(20);
    public final IBinder callback;
    public final ParcelFileDescriptor contentsFd;
    public final DriveId driveId;
    public final ParcelFileDescriptor metadataFd;
    public final MetadataBundle metadata;
    public final int status;
    public final ArrayList trackingTags;
    public final String trackingTag;

    public CompletionEvent(DriveId driveId, String trackingTag, ParcelFileDescriptor contentsFd, ParcelFileDescriptor metadataFd, MetadataBundle metadata, ArrayList trackingTags, int status, IBinder callback) {
        this.driveId = driveId;
        this.trackingTag = trackingTag;
        this.contentsFd = contentsFd;
        this.metadataFd = metadataFd;
        this.metadata = metadata;
        this.trackingTags = trackingTags;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public final int getEventType() {
        return 2;
    }

    @Override
    public final String toString() {
        String trackingTagsText;
        // A null list prints as <null>. Otherwise the tags are joined with ',' and wrapped in
        // single quotes, so tags a and b become 'a','b'.
        if (this.trackingTags == null) {
            trackingTagsText = "<null>";
        } else {
            String joined = TextUtils.join("','", this.trackingTags);
            String quote = "'";
            trackingTagsText = new StringBuilder(String.valueOf(joined).length() + 2).append(quote).append(joined).append(quote).toString();
        }
        Object[] args = new Object[]{this.driveId, this.status, trackingTagsText};
        // The trackingTag slot of the text is filled from the trackingTags list built above; the
        // single trackingTag field does not appear.
        return String.format(Locale.US, "CompletionEvent [id=%s, status=%s, trackingTag=%s]", args);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Sets the lowest flag bit, the value of Parcelable.PARCELABLE_WRITE_RETURN_VALUE, and
        // keeps the caller's other bits. Every nested parcelable below is written with these
        // flags.
        int childFlags = 1 | flags;
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 2, this.driveId, childFlags, false);
        ParcelWriter.writeString(parcel, 3, this.trackingTag, false);
        ParcelWriter.writeParcelable(parcel, 4, this.contentsFd, childFlags, false);
        ParcelWriter.writeParcelable(parcel, 5, this.metadataFd, childFlags, false);
        ParcelWriter.writeParcelable(parcel, 6, this.metadata, childFlags, false);
        ParcelWriter.writeStringList(parcel, 7, this.trackingTags);
        ParcelWriter.writeHeader(parcel, 8, 4);
        // The status follows the header for field 8 as a plain int.
        parcel.writeInt(this.status);
        ParcelWriter.writeIBinder(parcel, 9, this.callback);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }

}
