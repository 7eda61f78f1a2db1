package compat;

import android.content.Context;

import availability.DefaultAvailabilityChecker;

/**
 * Stand-in for Play services' light availability check (not rebuilt here): nonzero when Play
 * services cannot be used at any version.
 */
public final class PlatformCheck {
   public static int check(Context context) {
      return DefaultAvailabilityChecker.instance.checkAvailability(context, 0);
   }
}
