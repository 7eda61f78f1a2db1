/*
 * Drive event of kind 7 carrying a list of transfer states. equals and hashCode rely on that list
 * alone, toString joins its entries, and writeToParcel stores it as a typed list in field 3.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.LooperHandler;

import java.util.ArrayList;
import java.util.Arrays;

import creators.IndexedCreator;
import parcel.ParcelWriter;
import safeparcel.AbstractParcelable;
import common.ObjectUtils;

public final class TransferStateEvent
extends AbstractParcelable
implements DriveEvent {
    public static final Parcelable.Creator<TransferStateEvent> CREATOR = new IndexedCreator(23);
    public final ArrayList transferStates;

    public TransferStateEvent(ArrayList transferStates) {
        this.transferStates = transferStates;
    }

    @Override
    public final boolean equals(Object object) {
        // Only an object whose class is exactly TransferStateEvent can match; the two lists are
        // then compared with ObjectUtils.equal.
        return object != null && object.getClass() == TransferStateEvent.class && (object == this || ObjectUtils.equal(this.transferStates, ((TransferStateEvent)object).transferStates));
    }

    @Override
    public final int getEventType() {
        return 7;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.transferStates});
    }

    @Override
    public final String toString() {
        // Entries are joined with ',' and get no outer quotes, so states a and b give a','b
        // between the bracket strings passed to LooperHandler.concat.
        return LooperHandler.concat("TransferStateEvent[", TextUtils.join("','", this.transferStates), "]");
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeTypedList(parcel, 3, this.transferStates, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
