package com.google.android.gms.internal.drive;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractParcelable;

/**
 * Stand-in for Play services' Drive resource node (not rebuilt here): one resource by its id.
 */
public final class Node extends AbstractParcelable {
   public static final Parcelable.Creator<Node> CREATOR = new Parcelable.Creator<Node>() {
      @Override
      public Node createFromParcel(Parcel parcel) {
         return new Node(parcel.readString());
      }

      @Override
      public Node[] newArray(int size) {
         return new Node[size];
      }
   };
   public final String id;

   public Node(String id) {
      this.id = id;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.id);
   }
}
