package c2;

import android.content.Context;
import android.content.pm.PackageManager;

import a3.PlayLogger;

import d2.f_2;

/**
 * Stand-in for Play Core's review manager (not rebuilt here): a is the connection to the Play
 * Store's review service, null when the Play Store app is not installed; b is this app's package.
 */
public final class g_2 {
   public static final PlayLogger c = new PlayLogger(0, "ReviewService");
   public final f_2 a;
   public final String b;

   public g_2(Context context) {
      this.b = context.getPackageName();
      f_2 connection = null;
      try {
         context.getPackageManager().getPackageInfo("com.android.vending", 0);
         connection = new f_2();
      } catch (PackageManager.NameNotFoundException e) {
      }

      this.a = connection;
   }
}
