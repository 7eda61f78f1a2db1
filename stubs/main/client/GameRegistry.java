package client;

/**
 * Stand-in for Play services' API client and call manager (not rebuilt here): dispatcher is the
 * one manager shared by all clients; it runs each call at once, since the service is local.
 */
public final class GameRegistry {
   public static final GameRegistry dispatcher = new GameRegistry();

   public final void dispatch(int kind, Runnable call) {
      call.run();
   }
}
