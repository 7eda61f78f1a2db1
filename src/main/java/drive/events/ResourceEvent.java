/*
 * Drive event of kind 8 that wraps a single Node resource. Equality and hashing depend on that
 * node alone, and the node is parceled as field 2.
 */
package drive.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.drive.Node;

import java.util.Arrays;

import creators.IndexedCreator;
import parcel.ParcelWriter;
import safeparcel.AbstractParcelable;
import common.ObjectUtils;

public final class ResourceEvent
extends AbstractParcelable
implements DriveEvent {
    public static final Parcelable.Creator<ResourceEvent> CREATOR = new IndexedCreator(22);
    public final Node resource;

    public ResourceEvent(Node resource) {
        this.resource = resource;
    }

    @Override
    public final boolean equals(Object object) {
        // Only an object whose class is exactly ResourceEvent can match; the two nodes are then
        // compared through ObjectUtils.equal.
        return object != null && object.getClass() == ResourceEvent.class && (object == this || ObjectUtils.equal(this.resource, ((ResourceEvent)object).resource));
    }

    @Override
    public final int getEventType() {
        return 8;
    }

    @Override
    public final int hashCode() {
        // The result is 31 plus the node's hash code, or 31 for a null node, which matches equals.
        return Arrays.hashCode(new Object[]{this.resource});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 2, this.resource, flags, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
