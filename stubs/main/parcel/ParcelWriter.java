package parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for Play services' safe-parcel writer (not rebuilt here). A field is a header int, its id
 * in the low 16 bits and its payload size in the high 16 bits; size 0xFFFF means the size follows as
 * an int. An object is field 20293 holding its fields. A null value writes no field.
 */
public final class ParcelWriter {
   public static void writeHeader(Parcel parcel, int id, int size) {
      if (size >= 0xFFFF) {
         parcel.writeInt(0xFFFF0000 | id);
         parcel.writeInt(size);
      } else {
         parcel.writeInt(size << 16 | id);
      }
   }

   /** Starts a field whose size is known only at its end; returns where its payload starts. */
   public static int beginObjectHeader(Parcel parcel, int id) {
      parcel.writeInt(0xFFFF0000 | id);
      parcel.writeInt(0);
      return parcel.dataPosition();
   }

   public static void finishObjectHeader(Parcel parcel, int start) {
      int end = parcel.dataPosition();
      parcel.setDataPosition(start - 4);
      parcel.writeInt(end - start);
      parcel.setDataPosition(end);
   }

   public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
      if (value != null) {
         int start = beginObjectHeader(parcel, id);
         value.writeToParcel(parcel, flags);
         finishObjectHeader(parcel, start);
      } else if (writeNull) {
         writeHeader(parcel, id, 0);
      }
   }

   public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
      if (value != null) {
         int start = beginObjectHeader(parcel, id);
         parcel.writeString(value);
         finishObjectHeader(parcel, start);
      } else if (writeNull) {
         writeHeader(parcel, id, 0);
      }
   }

   public static void writeStringList(Parcel parcel, int id, List values) {
      if (values != null) {
         int start = beginObjectHeader(parcel, id);
         parcel.writeStringList(values);
         finishObjectHeader(parcel, start);
      }
   }

   public static void writeIBinder(Parcel parcel, int id, IBinder binder) {
      if (binder != null) {
         int start = beginObjectHeader(parcel, id);
         parcel.writeStrongBinder(binder);
         finishObjectHeader(parcel, start);
      }
   }

   /** Count, then per item 0 for null or 1 and the item, as Parcel.writeTypedList. */
   public static void writeTypedList(Parcel parcel, int id, List values, boolean writeNull) {
      if (values != null) {
         int start = beginObjectHeader(parcel, id);
         parcel.writeTypedList(values);
         finishObjectHeader(parcel, start);
      } else if (writeNull) {
         writeHeader(parcel, id, 0);
      }
   }
}
