package i1;

import androidx.fragment.app.u_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games' entry points (not rebuilt here): the Games API a, and a(account), the
 * options a Games client is built with.
 */
public final class g_2 {
   public static final u_2 a = new u_2("Games.API");

   public static u_2 a(GoogleSignInAccount account) {
      return new u_2(account);
   }
}
