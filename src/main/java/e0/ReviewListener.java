package e0;

import android.content.Intent;

import b2.ReviewTask;
import b2.b_2;

import mojo.Platform;

/**
 * The game's review-request listener (selector 1): starts the review flow the store answered
 * with, or logs why there is none.
 */
public final class ReviewListener implements b_2 {
   public final int selector;

   public ReviewListener(int selector) {
      this.selector = selector;
   }

   @Override
   public final void a(ReviewTask task) {
      if (task.exception == null) {
         Platform.activity.startActivity((Intent)task.result);
      } else {
         Platform.logException(task.exception);
      }
   }
}
