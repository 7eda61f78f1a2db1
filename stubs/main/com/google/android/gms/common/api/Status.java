package com.google.android.gms.common.api;

import android.app.PendingIntent;

import api.StatusResult;

/**
 * Stand-in for Play services' Status (not rebuilt here): a result code and message. Code 0 is
 * success (f), 4 means sign-in required.
 */
public final class Status implements StatusResult {
   public static final Status f = new Status(0, null, null, null);
   public final int code;
   public final String message;

   public Status(int code, String message, PendingIntent resolution, Object connectionResult) {
      this.code = code;
      this.message = message;
   }

   @Override
   public final Status getStatus() {
      return this;
   }

   @Override
   public final String toString() {
      return "Status(" + this.code + (this.message == null ? ")" : ": " + this.message + ")");
   }
}
