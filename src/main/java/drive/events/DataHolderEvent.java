/*
 * Drive event of kind 3 carrying a DataHolder, a more-results flag and a status code. It extends
 * DataResultBase and supplies its parcel body through writeToParcelInternal.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

import creators.IndexedCreator;
import parcel.ParcelWriter;
import parcelbase.DataResultBase;

public final class DataHolderEvent
extends DataResultBase
implements DriveEvent {
    public static final Parcelable.Creator<DataHolderEvent> CREATOR = new IndexedCreator(21);
    public final DataHolder dataHolder;
    public final boolean hasMore;
    public final int statusCode;

    public DataHolderEvent(DataHolder dataHolder, boolean hasMore, int statusCode) {
        this.dataHolder = dataHolder;
        this.hasMore = hasMore;
        this.statusCode = statusCode;
    }

    @Override
    public final void writeToParcelInternal(Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 2, this.dataHolder, flags, false);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.hasMore ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.statusCode);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public final int getEventType() {
        return 3;
    }
}
