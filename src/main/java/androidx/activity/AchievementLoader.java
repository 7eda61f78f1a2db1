package androidx.activity;

import app.signin.GoogleSignInHelper;

import b2.ReviewTask;

import java.util.List;

import mojo.GameHost;
import mojo.Platform;

import r0.RequestBuilder;

/**
 * The game's achievement loader (selector 6). Run on its own thread after sign-in, it keys the
 * player's achievements by Play id in pendingProgress, then completes the sign-in: status 1 and
 * event 3. The local client answers at once, so the task is already complete.
 */
public final class AchievementLoader implements Runnable {
   public final GoogleSignInHelper helper;

   public AchievementLoader(int selector, GoogleSignInHelper helper) {
      this.helper = helper;
   }

   @Override
   public final void run() {
      GoogleSignInHelper helper = this.helper;
      try {
         RequestBuilder request = RequestBuilder.create();
         request.call = GoogleSignInHelper.config.achievements;
         request.methodKey = 6602;
         ReviewTask task = helper.snapshotsClient.execute(0, request.build());
         if (task.exception != null) {
            throw task.exception;
         }

         for(Object entry : (List)task.result) {
            j1.a_2 achievement = (j1.a_2)entry;
            helper.pendingProgress.put(achievement.key, achievement);
         }
      } catch (Exception e) {
         Platform.logException(e);
      }

      helper.status = 1;
      helper.signedIn = true;
      helper.signingIn = false;
      GameHost.postEvent(helper, 3, null);
   }
}
