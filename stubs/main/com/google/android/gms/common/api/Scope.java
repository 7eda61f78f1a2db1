package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Stand-in for Play services' Scope (not rebuilt here): an OAuth scope, equal by its URI c.
 */
public final class Scope {
   /** Reads a scope's parcel: version (field 1), URI (field 2). */
   public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {
      @Override
      public Scope createFromParcel(Parcel parcel) {
         int end = ParcelReader.readObjectHeader(parcel);
         int versionCode = 0;
         String uri = null;
         while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            if ((char) header == 1) {
               versionCode = ParcelReader.readInt(parcel, header);
            } else if ((char) header == 2) {
               uri = ParcelReader.createString(parcel, header);
            } else {
               ParcelReader.skipUnknownField(parcel, header);
            }
         }
         ParcelReader.ensureAtEnd(parcel, end);
         return new Scope(versionCode, uri);
      }

      @Override
      public Scope[] newArray(int size) {
         return new Scope[size];
      }
   };
   public final String c;

   /**
    * The version code is ignored and the URI is not checked, unlike Play services' Scope, which
    * rejects a null or empty URI.
    */
   public Scope(int versionCode, String uri) {
      this.c = uri;
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof Scope && this.c.equals(((Scope)other).c);
   }

   @Override
   public final int hashCode() {
      return this.c.hashCode();
   }

   @Override
   public final String toString() {
      return this.c;
   }
}
