package creators;

import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import drive.events.ChangeEvent;
import drive.events.ChangesAvailableEvent;
import drive.events.ChangesAvailableOptions;
import drive.events.CompletionEvent;
import drive.events.DataHolderEvent;
import drive.events.ResourceEvent;
import drive.events.TransferStateEvent;
import parcel.ParcelReader;

/**
 * Stand-in for Play services' merged creator of the Drive event parcelables, told apart by index
 * (17 ChangeEvent ... 23 TransferStateEvent; not rebuilt here). createFromParcel reads back what
 * the event's writeToParcel wrote: its fields, numbered from 2 (a lone field may be 3) in the order
 * of the event's constructor, each read as that constructor's parameter type. Lists are read as the
 * string lists CompletionEvent writes; the element classes of the typed lists (filters, transfer
 * states) are not here, so those read back only when empty.
 */
public final class IndexedCreator implements Parcelable.Creator {
   public final int index;

   public IndexedCreator(int index) {
      this.index = index;
   }

   @Override
   public final Object createFromParcel(Parcel parcel) {
      Constructor make = this.newArray(0).getClass().getComponentType().getConstructors()[0];
      Class[] types = make.getParameterTypes();
      Object[] args = new Object[types.length];
      try {
         int end = ParcelReader.readObjectHeader(parcel);
         while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int i = Math.min((char) header - 2, types.length - 1);
            if (types[i] == int.class) {
               args[i] = ParcelReader.readInt(parcel, header);
            } else if (types[i] == boolean.class) {
               args[i] = ParcelReader.readBoolean(parcel, header);
            } else {
               int size = ParcelReader.readSize(parcel, header);
               int start = parcel.dataPosition();
               args[i] = types[i] == String.class ? parcel.readString()
                     : types[i] == IBinder.class ? parcel.readStrongBinder()
                     : types[i] == ArrayList.class ? parcel.createStringArrayList()
                     : ((Parcelable.Creator) types[i].getField("CREATOR").get(null)).createFromParcel(parcel);
               parcel.setDataPosition(start + size);
            }
         }
         ParcelReader.ensureAtEnd(parcel, end);
         return make.newInstance(args);
      } catch (ReflectiveOperationException e) {
         throw new BadParcelableException(e);
      }
   }

   @Override
   public final Object[] newArray(int size) {
      switch (this.index) {
         case 17:
            return new ChangeEvent[size];
         case 18:
            return new ChangesAvailableEvent[size];
         case 19:
            return new ChangesAvailableOptions[size];
         case 20:
            return new CompletionEvent[size];
         case 21:
            return new DataHolderEvent[size];
         case 22:
            return new ResourceEvent[size];
         default:
            return new TransferStateEvent[size];
      }
   }
}
