package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractParcelable;

/**
 * Stand-in for Play services' DriveId (not rebuilt here): names one Drive resource.
 */
public final class DriveId extends AbstractParcelable {
   public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
      @Override
      public DriveId createFromParcel(Parcel parcel) {
         return new DriveId(parcel.readString());
      }

      @Override
      public DriveId[] newArray(int size) {
         return new DriveId[size];
      }
   };
   public final String resourceId;

   public DriveId(String resourceId) {
      this.resourceId = resourceId;
   }

   /**
    * Writes only the resource id as a plain string, not the safe-parcel fields Play services
    * writes.
    */
   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.resourceId);
   }

   @Override
   public final String toString() {
      return this.resourceId;
   }
}
