package app.signin;

import b2.OnSuccessListener;

import t0.z_2;

/**
 * Success of opening a snapshot for writing: the bytes and the helper's title replace its
 * contents, unless it belongs to another player than the one signed in when the save started.
 */
public final class SnapshotWriter implements OnSuccessListener {
   public final GoogleSignInHelper helper;
   public final byte[] data;
   public final String player;

   public SnapshotWriter(GoogleSignInHelper helper, byte[] data, String player) {
      this.helper = helper;
      this.data = data;
      this.player = player;
   }

   @Override
   public final void onSuccess(Object result) {
      z_2 snapshot = (z_2)result;
      if (this.player != null && this.player.equals(snapshot.owner)) {
         snapshot.data = this.data;
         snapshot.description = this.helper.title;
      }
   }
}
