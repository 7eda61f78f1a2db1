package parcelbase;

import android.os.Parcel;

import safeparcel.AbstractParcelable;

/**
 * Stand-in for a Play services safe-parcelable base (not rebuilt here) whose writeToParcel hands on
 * to the subclass's writeToParcelInternal.
 */
public abstract class DataResultBase extends AbstractParcelable {
   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      this.writeToParcelInternal(parcel, flags);
   }

   public abstract void writeToParcelInternal(Parcel parcel, int flags);
}
