package com.google.android.gms.internal.drive;

import app.metadata.AchievementConfig;

/**
 * Stand-in for a Play services Drive metadata cleaner (not rebuilt here): FieldRegistry keys it by
 * its key.
 */
public final class e0_2 implements AchievementConfig {
   public static final e0_2 b = new e0_2("e0.b");
   public final String key;

   public e0_2(String key) {
      this.key = key;
   }

   @Override
   public final String getKey() {
      return this.key;
   }
}
