/*
 * Parcelable Drive event of kind 4 that wraps one ChangesAvailableOptions value. Equality, hashing
 * and the text form depend on that value alone, and it is parceled as field 3.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import creators.IndexedCreator;
import parcel.ParcelWriter;
import safeparcel.AbstractParcelable;
import common.ObjectUtils;

public final class ChangesAvailableEvent
extends AbstractParcelable
implements DriveEvent {
    public static final Parcelable.Creator<ChangesAvailableEvent> CREATOR = new IndexedCreator(18);
    public final ChangesAvailableOptions options;

    public ChangesAvailableEvent(ChangesAvailableOptions options) {
        this.options = options;
    }

    @Override
    public final boolean equals(Object object) {
        // Only an object whose class is exactly ChangesAvailableEvent can match; the two options
        // values are then compared through ObjectUtils.equal.
        return object != null && object.getClass() == ChangesAvailableEvent.class && (object == this || ObjectUtils.equal(this.options, ((ChangesAvailableEvent)object).options));
    }

    @Override
    public final int getEventType() {
        return 4;
    }

    @Override
    public final int hashCode() {
        // Hashes a one-element array, so the result is 31 plus the options hash code (31 when
        // options is null), which keeps it consistent with equals.
        return Arrays.hashCode(new Object[]{this.options});
    }

    @Override
    public final String toString() {
        String optionsText = String.valueOf(this.options);
        // The 44 only sizes the builder's first buffer; StringBuilder grows when the text is
        // longer.
        return new StringBuilder(optionsText.length() + 44).append("ChangesAvailableEvent [changesAvailableOptions=").append(optionsText).append("]").toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 3, this.options, flags, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
