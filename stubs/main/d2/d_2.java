package d2;

import android.content.Intent;
import android.net.Uri;

import c2.e_2;

import tasks.ReviewTaskSource;

/**
 * Stand-in for Play Core's review request (not rebuilt here): the store answers with the review
 * flow for this app, here the Intent of its store page.
 */
public final class d_2 implements Runnable {
   public final e_2 callback;

   public d_2(f_2 connection, ReviewTaskSource source, ReviewTaskSource resultSource, e_2 callback) {
      this.callback = callback;
   }

   @Override
   public final void run() {
      this.callback.a(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.callback.manager.b)));
   }
}
