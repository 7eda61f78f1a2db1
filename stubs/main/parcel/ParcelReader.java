package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Stand-in for Play services' safe-parcel reader (not rebuilt here): reads what ParcelWriter wrote.
 * Each read takes the field's header int, already read by the caller.
 */
public final class ParcelReader {
   public static int readSize(Parcel parcel, int header) {
      return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
   }

   /** Reads an object's header (field 20293) and returns the position where its fields end. */
   public static int readObjectHeader(Parcel parcel) {
      int header = parcel.readInt();
      int size = readSize(parcel, header);
      if ((char) header != 20293) {
         throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
      }
      // The end is not checked against the parcel's size, as Play services' reader does.
      return parcel.dataPosition() + size;
   }

   /**
    * Reads four bytes whatever size the header gives, unlike Play services' reader, which throws
    * unless the size is 4 (8 in readLong).
    */
   public static int readInt(Parcel parcel, int header) {
      readSize(parcel, header);
      return parcel.readInt();
   }

   public static long readLong(Parcel parcel, int header) {
      readSize(parcel, header);
      return parcel.readLong();
   }

   public static boolean readBoolean(Parcel parcel, int header) {
      return readInt(parcel, header) != 0;
   }

   public static String createString(Parcel parcel, int header) {
      int size = readSize(parcel, header);
      if (size == 0) {
         return null;
      }
      int start = parcel.dataPosition();
      String value = parcel.readString();
      parcel.setDataPosition(start + size);
      return value;
   }

   public static <T> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
      int size = readSize(parcel, header);
      if (size == 0) {
         return null;
      }
      int start = parcel.dataPosition();
      T value = creator.createFromParcel(parcel);
      parcel.setDataPosition(start + size);
      return value;
   }

   public static <T> ArrayList<T> createTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
      int size = readSize(parcel, header);
      if (size == 0) {
         return null;
      }
      int start = parcel.dataPosition();
      ArrayList<T> values = parcel.createTypedArrayList(creator);
      parcel.setDataPosition(start + size);
      return values;
   }

   public static void skipUnknownField(Parcel parcel, int header) {
      int size = readSize(parcel, header);
      parcel.setDataPosition(parcel.dataPosition() + size);
   }

   public static void ensureAtEnd(Parcel parcel, int end) {
      if (parcel.dataPosition() != end) {
         throw new BadParcelableException("Overread allowed size end=" + end);
      }
   }
}
