package androidx.activity;

import android.app.AlertDialog;

/**
 * A Runnable for the UI thread; selector 3 shows the dialog its builder describes.
 */
public final class DialogRunnable implements Runnable {
   public final int selector;
   public final Object target;

   public DialogRunnable(int selector, Object target) {
      this.selector = selector;
      this.target = target;
   }

   @Override
   public final void run() {
      if (this.selector == 3) {
         ((AlertDialog.Builder)this.target).show();
      }
   }
}
