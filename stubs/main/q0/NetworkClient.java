package q0;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.u_2;

import app.signin.Achievement;

import a3.PlayLogger;

import b2.ReviewTask;

import com.android.billingclient.api.e_2;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.HashMap;

import r0.RequestBuilder;

import t0.z_2;

import v1.ScoreSubmission;

/**
 * Stand-in for Play Games' clients (not rebuilt here). It answers each request by its method key
 * from a store kept for the run, per player, with no network: 6601 / 6630 / 6631 the achievements,
 * leaderboards and one leaderboard screen (an Intent), 6602 the player's state of the
 * achievements the game lists (incremental when the goal is above 1), 6605 unlock, 6609 set steps, 6616 / 6617
 * popup placement (nothing to place here), 6637 submit a score (the best is kept), 6671 open a
 * snapshot. A request it cannot answer fails its task.
 */
public final class NetworkClient {
   private static final HashMap<String, Object> store = new HashMap<>();
   public final String player;

   public NetworkClient(Activity activity, u_2 options) {
      this.player = ((GoogleSignInAccount)options.c).id;
   }

   public final ReviewTask execute(int kind, RequestBuilder request) {
      ReviewTask task = new ReviewTask();
      Object result;
      try {
         synchronized(store) {
            result = this.answer(request.methodKey, request.call);
         }
      } catch (Exception e) {
         task.g(e);
         return task;
      }

      task.setResult(result);
      return task;
   }

   private Object answer(int methodKey, Object call) throws Exception {
      switch (methodKey) {
         case 6601:
            return new Intent("games.SHOW_ACHIEVEMENTS");
         case 6602: {
            ArrayList list = new ArrayList<>();
            for(Achievement achievement : (Achievement[])call) {
               list.add(this.achievement(achievement.key, achievement.goal));
            }

            return list;
         }
         case 6605:
            this.achievement(((PlayLogger)call).c, 0).unlocked = true;
            return null;
         case 6609: {
            e_2 steps = (e_2)call;
            j1.a_2 achievement = this.achievement(steps.b, 0);
            achievement.steps = Math.min(Math.max(achievement.steps, steps.c), achievement.totalSteps);
            achievement.unlocked = achievement.steps == achievement.totalSteps;
            return null;
         }
         case 6616:
         case 6617:
            return null;
         case 6630:
            return new Intent("games.SHOW_LEADERBOARDS");
         case 6631:
            return new Intent("games.SHOW_LEADERBOARD").putExtra("leaderboard", ((PlayLogger)call).c);
         case 6637: {
            ScoreSubmission score = (ScoreSubmission)call;
            String key = this.player + "/leaderboard/" + score.key;
            Long best = (Long)store.get(key);
            if (best == null || score.value > best) {
               store.put(key, score.value);
            }

            return null;
         }
         case 6671: {
            z_2 open = (z_2)call;
            String key = this.player + "/snapshot/" + open.name;
            z_2 snapshot = (z_2)store.get(key);
            if (snapshot == null) {
               if (!open.create) {
                  throw new Exception("No snapshot " + open.name);
               }

               snapshot = open;
               snapshot.owner = this.player;
               store.put(key, snapshot);
            }

            return snapshot;
         }
         default:
            throw new UnsupportedOperationException("Method " + methodKey);
      }
   }

   /**
    * The player's achievement key; goal is used only when it is defined here first.
    */
   private j1.a_2 achievement(String key, int goal) throws Exception {
      String storeKey = this.player + "/achievement/" + key;
      j1.a_2 achievement = (j1.a_2)store.get(storeKey);
      if (achievement == null) {
         if (goal == 0) {
            throw new Exception("No achievement " + key);
         }

         achievement = new j1.a_2(key, goal > 1 ? 1 : 0, goal);
         store.put(storeKey, achievement);
      }

      return achievement;
   }
}
