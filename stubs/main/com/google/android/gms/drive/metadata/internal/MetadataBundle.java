package com.google.android.gms.drive.metadata.internal;

import android.os.Bundle;
import android.os.Parcel;

import safeparcel.AbstractParcelable;

/**
 * Stand-in for Play services' Drive MetadataBundle (not rebuilt here): metadata values in a Bundle.
 */
public final class MetadataBundle extends AbstractParcelable {
   public final Bundle values;

   public MetadataBundle(Bundle values) {
      this.values = values;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeBundle(this.values);
   }
}
