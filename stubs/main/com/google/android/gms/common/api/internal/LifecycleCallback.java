package com.google.android.gms.common.api.internal;

import android.app.Activity;

import java.util.WeakHashMap;

import r0.f_2;

/**
 * Stand-in for Play services' LifecycleCallback (not rebuilt here): b gives each activity one
 * holder (r0.f_2) of callbacks by tag.
 */
public class LifecycleCallback {
   private static final WeakHashMap holders = new WeakHashMap<>();

   public static synchronized f_2 b(Activity activity) {
      f_2 holder = (f_2)holders.get(activity);
      if (holder == null) {
         holder = new f_2();
         holders.put(activity, holder);
      }

      return holder;
   }
}
