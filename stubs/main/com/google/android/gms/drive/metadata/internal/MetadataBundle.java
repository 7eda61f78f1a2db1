package com.google.android.gms.drive.metadata.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractParcelable;

/**
 * Stand-in for Play services' Drive MetadataBundle (not rebuilt here): metadata values in a Bundle.
 */
public final class MetadataBundle extends AbstractParcelable {
   public static final Parcelable.Creator<MetadataBundle> CREATOR = new Parcelable.Creator<MetadataBundle>() {
      @Override
      public MetadataBundle createFromParcel(Parcel parcel) {
         return new MetadataBundle(parcel.readBundle());
      }

      @Override
      public MetadataBundle[] newArray(int size) {
         return new MetadataBundle[size];
      }
   };
   public final Bundle values;

   public MetadataBundle(Bundle values) {
      this.values = values;
   }

   /**
    * Writes the Bundle bare, not as a numbered safe-parcel field as Play services does.
    */
   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeBundle(this.values);
   }
}
