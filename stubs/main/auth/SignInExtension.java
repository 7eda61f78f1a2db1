package auth;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Stand-in for Play services' sign-in options extension (not rebuilt here): an extension of one type
 * (field 2 of its parcel; other fields are skipped).
 */
public final class SignInExtension {
   public static final Parcelable.Creator<SignInExtension> CREATOR = new Parcelable.Creator<SignInExtension>() {
      @Override
      public SignInExtension createFromParcel(Parcel parcel) {
         int end = ParcelReader.readObjectHeader(parcel);
         int type = 0;
         while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            if ((char) header == 2) {
               type = ParcelReader.readInt(parcel, header);
            } else {
               ParcelReader.skipUnknownField(parcel, header);
            }
         }
         ParcelReader.ensureAtEnd(parcel, end);
         return new SignInExtension(type);
      }

      @Override
      public SignInExtension[] newArray(int size) {
         return new SignInExtension[size];
      }
   };
   public final int type;

   public SignInExtension(int type) {
      this.type = type;
   }
}
