package androidx.fragment.app;

/**
 * Stand-in for a holder class of Play services and Play Core, merged under this name by the build
 * (not rebuilt here): c is what it holds, an API's name, a Games client's account or the review
 * manager.
 */
public final class u_2 {
   public final Object c;

   public u_2(Object c) {
      this.c = c;
   }
}
