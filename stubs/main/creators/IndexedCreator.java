package creators;

import android.os.Parcel;
import android.os.Parcelable;

import drive.events.ChangeEvent;
import drive.events.ChangesAvailableEvent;
import drive.events.ChangesAvailableOptions;
import drive.events.CompletionEvent;
import drive.events.DataHolderEvent;
import drive.events.ResourceEvent;
import drive.events.TransferStateEvent;

/**
 * Stand-in for Play services' merged creator of the Drive event parcelables, told apart by index
 * (17 ChangeEvent ... 23 TransferStateEvent; not rebuilt here). Only the Drive service, which is not
 * here, sends these events, so nothing is ever read back: createFromParcel refuses.
 */
public final class IndexedCreator implements Parcelable.Creator {
   public final int index;

   public IndexedCreator(int index) {
      this.index = index;
   }

   @Override
   public final Object createFromParcel(Parcel parcel) {
      throw new UnsupportedOperationException("No Drive service sends parcel type " + this.index);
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
