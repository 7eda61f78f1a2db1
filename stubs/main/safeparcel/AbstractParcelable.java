package safeparcel;

import android.os.Parcelable;

/**
 * Stand-in for Play services' safe-parcelable base (not rebuilt here): a Parcelable that marks no
 * special contents.
 */
public abstract class AbstractParcelable implements Parcelable {
   @Override
   public int describeContents() {
      return 0;
   }
}
