package com.google.android.gms.common.api.internal;

import common.ResultTaskListener;

/**
 * Stand-in for Play services' BasePendingResult (not rebuilt here): the result of a call, set once
 * by m0 and handed to the listener that i0 adds, whichever comes first.
 */
public class BasePendingResult {
   public Object result;
   public ResultTaskListener listener;

   public final void m0(Object result) {
      synchronized(this) {
         this.result = result;
      }

      this.deliver();
   }

   public final void i0(ResultTaskListener listener) {
      synchronized(this) {
         this.listener = listener;
      }

      this.deliver();
   }

   private void deliver() {
      ResultTaskListener target;
      synchronized(this) {
         target = this.result != null ? this.listener : null;
         if (target != null) {
            this.listener = null;
         }
      }

      if (target != null) {
         target.complete(this.result);
      }
   }
}
