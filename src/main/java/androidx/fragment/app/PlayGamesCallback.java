package androidx.fragment.app;

import android.content.Intent;

import api.StatusResult;

import app.signin.GoogleSignInHelper;

import b2.OnFailureListener;
import b2.OnSuccessListener;

import common.ResultConverter;

import mojo.Platform;

/**
 * The game's Play Games result handlers, one class told apart by
 * selector. As a success listener (13 achievements, 18 leaderboards, 20 one leaderboard) it shows
 * the screen the request returned, with the selector as request code; as a failure listener (12,
 * 14, 15, 16, 19) it logs the failure; as a converter (27, sign-out) the result has no value.
 */
public final class PlayGamesCallback implements OnSuccessListener, OnFailureListener, ResultConverter {
   public final int selector;

   public PlayGamesCallback(int selector) {
      this.selector = selector;
   }

   @Override
   public final void onSuccess(Object result) {
      GoogleSignInHelper.startSignInIntent(this.selector, (Intent)result);
   }

   @Override
   public final void onFailure(Exception e) {
      Platform.logException(e);
   }

   @Override
   public final Object convert(StatusResult result) {
      return null;
   }
}
