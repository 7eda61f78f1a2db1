/*
 * Parcelable settings holding a request id, an include-deleted switch and a list of filters.
 * equals and hashCode use all three, and writeToParcel writes them in this order: requestId as
 * field 2, includeDeleted as field 3, filters as field 4.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import creators.IndexedCreator;
import parcel.ParcelWriter;
import safeparcel.AbstractParcelable;
import common.ObjectUtils;

public final class ChangesAvailableOptions
extends AbstractParcelable {
    public static final Parcelable.Creator<ChangesAvailableOptions> CREATOR = new IndexedCreator(19);
    public final ArrayList filters;
    public final boolean includeDeleted;
    public final int requestId;

    public ChangesAvailableOptions(int requestId, boolean includeDeleted, ArrayList filters) {
        this.requestId = requestId;
        this.includeDeleted = includeDeleted;
        this.filters = filters;
    }

    @Override
    public final boolean equals(Object object) {
        // Two options are equal only when the other object's class is exactly
        // ChangesAvailableOptions and filters, requestId and includeDeleted all match.
        return object != null && object.getClass() == ChangesAvailableOptions.class && (object == this || ObjectUtils.equal(this.filters, ((ChangesAvailableOptions)object).filters) && this.requestId == ((ChangesAvailableOptions)object).requestId && this.includeDeleted == ((ChangesAvailableOptions)object).includeDeleted);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.filters, this.requestId, this.includeDeleted});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.requestId);
        ParcelWriter.writeHeader(parcel, 3, 4);
        // The boolean is sent as an int: 1 for true and 0 for false.
        parcel.writeInt(this.includeDeleted ? 1 : 0);
        // The filters list goes in as a typed list under field 4, after the two int fields.
        ParcelWriter.writeTypedList(parcel, 4, this.filters, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
