package com.google.android.gms.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractParcelable;

/**
 * Stand-in for Play services' DataHolder (not rebuilt here): rows of a result, here only its column
 * names.
 */
public final class DataHolder extends AbstractParcelable {
   public static final Parcelable.Creator<DataHolder> CREATOR = new Parcelable.Creator<DataHolder>() {
      @Override
      public DataHolder createFromParcel(Parcel parcel) {
         return new DataHolder(parcel.createStringArray());
      }

      @Override
      public DataHolder[] newArray(int size) {
         return new DataHolder[size];
      }
   };
   public final String[] columns;

   public DataHolder(String[] columns) {
      this.columns = columns;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeStringArray(this.columns);
   }
}
