package api;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.u_2;

import client.GameRegistry;

/**
 * Stand-in for Play services' GoogleApi base (not rebuilt here): an API client with its context,
 * its call registry and the options it was built with.
 */
public class NetworkClient {
   public final Context context;
   public final GameRegistry registry;
   public final ApiDescriptor options;

   public NetworkClient(Context context, Activity activity, u_2 api, ApiDescriptor options, ApiSettings settings) {
      this.context = context;
      this.registry = new GameRegistry();
      this.options = options;
   }
}
