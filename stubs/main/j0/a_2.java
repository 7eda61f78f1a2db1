package j0;

import androidx.fragment.app.u_2;

/**
 * Stand-in for Play services' sign-in API descriptor (not rebuilt here).
 */
public final class a_2 {
   public static final u_2 a = new u_2("Auth.GOOGLE_SIGN_IN_API");
}
