package app.signin;

import a3.h_2;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.a0_2;
import androidx.fragment.app.i_2;
import androidx.fragment.app.u_2;

import b2.n_2;

import com.android.billingclient.api.s;
import com.android.billingclient.api.w_2;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import mojo.EventTarget;
import mojo.GameHost;
import mojo.GameSurfaceView;
import mojo.Platform;

import net.hexage.reaper.MainActivity;

import o0.l_2;

import q0.m_2;

import r0.r_2;

import t0.p_2;
import t0.z_2;

/**
 * Bridges Google Play sign-in to the game. run() checks Play services and starts a silent sign-in,
 * and results reach the game as posted events: 3 on success, 2 on failure, 1 on sign-out. status
 * holds 1, 2 or 3 to match.
 */
public final class GoogleSignInHelper extends EventTarget implements Runnable {
   public v1.a_2 scoresClient;
   public v1.a_2 snapshotsClient;
   public v1.a_2 leaderboardsClient;
   public v1.a_2 achievementsClient;
   public String playerId;
   public boolean signingIn;
   public boolean signedIn;
   public int status;
   public static GoogleSignInHelper instance;
   public static AchievementConfig config;
   public n0.a_2 signInClient;
   /**
    * Keyed by achievement key; progress is only reported for keys that have an entry here.
    */
   public final HashMap pendingProgress = new HashMap<>();
   /**
    * Bit mask tested by hasFlag.
    */
   public int flags;

   /**
    * The flag is set before the activity starts so that it is already true when the result comes
    * back.
    */
   public static void startSignInIntent(final int reqCode, final Intent intent) {
      Platform.activity.getClass();
      MainActivity.awaitingActivityResult = true;
      Platform.activity.startActivityForResult(intent, reqCode);
   }

   /**
    * The flag alone is not enough: if the stored account has disappeared, this signs out, which
    * posts event 1 as a side effect.
    */
   public final boolean isSignedIn() {
      if (!this.signedIn) {
         return false;
      } else {
         l_2 storage = l_2.f(Platform.activity);
         GoogleSignInAccount account;
         synchronized(storage) {
            account = (GoogleSignInAccount)storage.d;
         }

         if (account == null) {
            this.signOut();
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Java masks the shift to its low five bits, so x should be in 0..31. For example, x = 3 tests
    * bit value 8.
    */
   public final boolean hasFlag(final int x) {
      return (this.flags & 1 << x) != 0;
   }

   /**
    * Does nothing when not signed in; failures are logged, not thrown.
    */
   public final void submitScore(final int lbId) {
      if (this.isSignedIn()) {
         try {
            String name = String.valueOf(lbId);
            v1.a_2 client = this.scoresClient;
            client.getClass();
            r0.k_2 request = r0.k_2.b();
            request.d = new z_2(name, false);
            request.c = 6671;
            n_2 task = client.c(1, request.a());
            task.c(new w_2(lbId, this));
            task.b(new SubmitScoreListener(lbId));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   /**
    * All four clients are built from the same account.
    */
   public final void onSignedIn(final GoogleSignInAccount account) {
      MainActivity activity = Platform.activity;
      u_2 gamesApi = i1.g_2.a;
      p_2.f(account, "GoogleSignInAccount must not be null");
      this.achievementsClient = new v1.a_2(activity, i1.g_2.a(account));
      MainActivity activity1 = Platform.activity;
      this.scoresClient = new v1.a_2(activity1, i1.g_2.a(account));
      MainActivity activity2 = Platform.activity;
      this.snapshotsClient = new v1.a_2(activity2, i1.g_2.a(account));
      MainActivity activity3 = Platform.activity;
      this.leaderboardsClient = new v1.a_2(activity3, i1.g_2.a(account));
      v1.a_2 client = this.achievementsClient;
      GameSurfaceView view = Platform.surfaceView;
      client.getClass();
      r0.k_2 request = r0.k_2.b();
      request.d = new i_2(9, view);
      request.c = 6617;
      client.c(1, request.a());
      v1.a_2 client1 = this.achievementsClient;
      client1.getClass();
      r0.k_2 request1 = r0.k_2.b();
      request1.d = new v1.b_2(2);
      request1.c = 6616;
      client1.c(1, request1.a());
      // With no configured achievements, sign-in completes here at once. Otherwise the state flags
      // are not set in this method.
      if (config == null || config.achievements.length <= 0) {
         this.status = 1;
         this.signedIn = true;
         this.signingIn = false;
         // The success event goes to the static instance, not to this object.
         GameHost.postEvent(instance, 3, (Object)null);
      } else {
         (new Thread(new androidx.activity.e_2(6, this))).start();
      }
   }

   /**
    * Any status passed in is stored as is. run() passes 2 when Play services are unavailable.
    */
   public final void onSignInFailed(final int failStatus) {
      this.signInClient = null;
      this.snapshotsClient = null;
      this.leaderboardsClient = null;
      this.status = failStatus;
      this.signedIn = false;
      this.signingIn = false;
      GameHost.postEvent(this, 2, (Object)null);
   }

   public final void signOut() {
      this.signInClient = null;
      this.snapshotsClient = null;
      this.leaderboardsClient = null;
      this.status = 3;
      this.signedIn = false;
      this.signingIn = false;
      GameHost.postEvent(this, 1, (Object)null);
   }

   public final void loadAchievements() {
      if (this.isSignedIn()) {
         try {
            v1.a_2 client = this.snapshotsClient;
            client.getClass();
            r0.k_2 request = r0.k_2.b();
            request.d = v1.b_2.d;
            request.c = 6601;
            n_2 task = client.c(0, request.a());
            task.c(new a0_2(13));
            task.b(new a0_2(14));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   public final void loadLeaderboards() {
      if (this.isSignedIn()) {
         try {
            v1.a_2 client = this.leaderboardsClient;
            client.getClass();
            r0.k_2 request = r0.k_2.b();
            request.d = v1.b_2.c;
            request.c = 6630;
            n_2 task = client.c(0, request.a());
            task.c(new a0_2(18));
            task.b(new a0_2(19));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   /**
    * config must be set and the goal nonzero, since integer division by zero throws here, outside
    * the try.
    */
   public final void updateAchievementProgress(final int id, final int achievedPercent) {
      Achievement achievement = null;
      Achievement[] achievements = config.achievements;

      for(int index = 0; index < achievements.length; ++index) {
         if (id == achievements[index].id) {
            achievement = achievements[index];
            break;
         }
      }

      if (achievement != null) {
         // Capped at 100. For example, goal 40 and achievedPercent 10 give 25.
         int percent = Math.min(100 * achievedPercent / achievement.goal, 100);
         // Progress only moves forward. The local percent is raised even when signed out or with
         // no pending entry, so that level is never reported later.
         if (percent > achievement.percent) {
            achievement.percent = percent;
            String key = achievement.key;
            if (this.isSignedIn()) {
               j1.a_2 progress = (j1.a_2)this.pendingProgress.get(key);
               if (progress != null) {
                  try {
                     // Incremental achievements report steps, others are unlocked once complete
                     if (progress.h() == 1) {
                        v1.a_2 client = this.snapshotsClient;
                        client.getClass();
                        r0.k_2 request = r0.k_2.b();
                        com.android.billingclient.api.e_2 steps = new com.android.billingclient.api.e_2();
                        steps.b = key;
                        // The raw achievedPercent value is sent as the step count, not the
                        // computed percent.
                        steps.c = achievedPercent;
                        request.d = steps;
                        request.c = 6609;
                        client.c(1, request.a());
                     } else if (percent == 100) {
                        v1.a_2 client = this.snapshotsClient;
                        client.getClass();
                        r0.k_2 request = r0.k_2.b();
                        request.d = new h_2(7, key);
                        request.c = 6605;
                        client.c(1, request.a());
                     }
                  } catch (final Exception e) {
                     Platform.logException(e);
                  }
               }
            }

         }
      }
   }

   /**
    * dataSize must not exceed data.length, or arraycopy throws before the try block.
    */
   public final void saveSnapshot(final byte[] data, final int maxSize, final int dataSize) {
      if (this.isSignedIn()) {
         byte[] bytes;
         // Copies only when the payload is shorter than the buffer; otherwise the caller's array
         // is passed on unchanged.
         if (dataSize != data.length) {
            bytes = new byte[dataSize];
            System.arraycopy(data, 0, bytes, 0, dataSize);
         } else {
            bytes = data;
         }

         try {
            // The player id is captured now, so a later change does not affect this save.
            String player = this.playerId;
            // maxSize is sent as the request name, the same way submitScore sends the leaderboard
            // id.
            String name = String.valueOf(maxSize);
            v1.a_2 client = this.scoresClient;
            client.getClass();
            r0.k_2 request = r0.k_2.b();
            request.d = new z_2(name, true);
            request.c = 6671;
            n_2 task = client.c(1, request.a());
            task.c(new l_2(this, bytes, player));
            task.b(new a0_2(15));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   @Override
   public final void run() {
      p0.d_2 availability = p0.d_2.c;
      int result = availability.b(Platform.activity, p0.e_2.a);
      // Any nonzero result fails sign-in with status 2 before a dialog is shown. If the library
      // gives no dialog, a plain alert is used instead.
      if (result != 0) {
         this.onSignInFailed(2);
         Dialog dialog = availability.c(Platform.activity, result, 29460, null);
         if (dialog != null) {
            dialog.show();
         } else {
            MainActivity activity = Platform.activity;
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Google Play Services");
            builder.setMessage("Can't connect to Google Play services.");
            builder.setNeutralButton("OK", null);
            builder.show();
         }
      } else {
         // Default sign-in options extended with the Drive app-data scope
         GoogleSignInOptions defaults = GoogleSignInOptions.m;
         new HashSet<>();
         new HashMap<>();
         p_2.e(defaults);
         ArrayList defaultScopes = defaults.c;
         HashSet scopeSet = new HashSet<>(defaultScopes);
         boolean serverAuthCodeRequested = defaults.f;
         boolean forceCodeForRefreshToken = defaults.g;
         boolean idTokenRequested = defaults.e;
         String serverClientId = defaults.h;
         Account account = defaults.d;
         String hostedDomain = defaults.i;
         HashMap extensions = GoogleSignInOptions.e0(defaults.j);
         String logSessionId = defaults.k;
         Scope appDataScope = new Scope(1, "https://www.googleapis.com/auth/drive.appdata");
         Scope[] extraScopes = new Scope[0];
         scopeSet.add(appDataScope);
         scopeSet.addAll(Arrays.asList(extraScopes));
         if (scopeSet.contains(GoogleSignInOptions.p)) {
            Scope redundantScope = GoogleSignInOptions.o;
            if (scopeSet.contains(redundantScope)) {
               scopeSet.remove(redundantScope);
            }
         }

         // An ID token request adds scope n when there is no account or the scope set is not
         // empty.
         if (idTokenRequested && (account == null || !scopeSet.isEmpty())) {
            scopeSet.add(GoogleSignInOptions.n);
         }

         ArrayList scopes = new ArrayList<>(scopeSet);
         GoogleSignInOptions gsio = new GoogleSignInOptions(3, scopes, account, idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensions, logSessionId);
         MainActivity activity = Platform.activity;
         u_2 signInApi = j0.a_2.a;
         a0_2 exceptionMapper = new a0_2(26);
         Looper mainLooper = activity.getMainLooper();
         p_2.f(mainLooper, "Looper must not be null.");
         q0.d_2 settings = new q0.d_2(exceptionMapper, mainLooper);
         n0.a_2 client = new n0.a_2(activity, activity, signInApi, gsio, settings);
         this.signInClient = client;
         r_2 apiClient = client.h;
         Context context = client.a;
         GoogleSignInOptions clientOptions = (GoogleSignInOptions)client.d;
         boolean signInRequired;
         if (client.e() == 3) {
            signInRequired = true;
         } else {
            signInRequired = false;
         }

         s logger = o0.k_2.a;
         logger.a("silentSignIn()");
         logger.a("getEligibleSavedSignInResult()");
         p_2.e(clientOptions);
         n0.c_2 savedResult = null;
         l_2 storage = l_2.f(context);
         GoogleSignInOptions savedOptions;
         synchronized(storage) {
            savedOptions = (GoogleSignInOptions)storage.e;
         }

         // A stored sign-in is reused only if it matches the requested options and has not expired
         if (savedOptions != null) {
            Account savedAccountName = savedOptions.d;
            Account requestedAccount = clientOptions.d;
            boolean sameAccount;
            if (savedAccountName == null) {
               sameAccount = requestedAccount == null;
            } else {
               sameAccount = savedAccountName.equals(requestedAccount);
            }

            // A saved sign-in is only eligible if it is for the same account and no server auth
            // code is requested. If an ID token is wanted, the saved sign-in must also have one
            // for the same server client id.
            if (sameAccount && !clientOptions.f && (!clientOptions.e || savedOptions.e && p_2.i(clientOptions.h, savedOptions.h))) {
               Set savedScopes = new HashSet<>(new ArrayList<>(savedOptions.c));
               ArrayList requestedScopes = new ArrayList<>(clientOptions.c);
               // The saved grant must cover every requested scope.
               if (savedScopes.containsAll(new HashSet<>(requestedScopes))) {
                  l_2 accountStorage = l_2.f(context);
                  GoogleSignInAccount savedAccount;
                  synchronized(accountStorage) {
                     savedAccount = (GoogleSignInAccount)accountStorage.d;
                  }

                  // Treats i as an expiry in epoch seconds with a 300 s margin. For example, if i
                  // is 10000, the saved account is only used while now is below 9700.
                  if (savedAccount != null && System.currentTimeMillis() / 1000L < savedAccount.i + -300L) {
                     savedResult = new n0.c_2(savedAccount, Status.f);
                  }
               }
            }
         }

         r0.i_2 pendingResult;
         // There are three paths: a valid saved result is returned at once, a required sign-in
         // gets status code 4 with no account, and otherwise a silent sign-in is queued.
         if (savedResult != null) {
            logger.a("Eligible saved sign in result found");
            BasePendingResult pdr = new m_2(apiClient, 0);
            pdr.m0(savedResult);
            pendingResult = new r0.i_2(pdr);
         } else if (signInRequired) {
            Status requiredStatus = new Status(4, null, null, null);
            n0.c_2 requiredResult = new n0.c_2(null, requiredStatus);
            BasePendingResult pdr = new m_2(apiClient, 0);
            pdr.m0(requiredResult);
            pendingResult = new r0.i_2(pdr);
         } else {
            logger.a("trySilentSignIn()");
            o0.g_2 silentSignIn = new o0.g_2(apiClient, context, clientOptions);
            apiClient.b.b(0, silentSignIn);
            pendingResult = new r0.i_2(silentSignIn);
         }

         n0.f_2 accountExtractor = n0.a_2.k;
         b2.e_2 taskSource = new b2.e_2();
         t0.m_2 resultCallback = new t0.m_2(pendingResult, taskSource, accountExtractor);
         pendingResult.z.i0(resultCallback);
         n_2 task = taskSource.a;
         MainActivity lifecycleActivity = Platform.activity;
         RenderScene completeHandler = new RenderScene(this);
         task.getClass();
         b2.l_2 executor = b2.f_2.a;
         b2.i_2 completeListener = new b2.i_2((Executor)executor, (b2.b_2)completeHandler);
         task.b.d(completeListener);
         // Ties the completion listener to the activity's lifecycle
         r0.f_2 lifecycleFragment = LifecycleCallback.b(lifecycleActivity);
         b2.m_2 stopCallback;
         synchronized(lifecycleFragment) {
            stopCallback = (b2.m_2)lifecycleFragment.h(b2.m_2.class, "TaskOnStopCallback");
            if (stopCallback == null) {
               stopCallback = new b2.m_2(lifecycleFragment);
            }
         }

         // A weak reference, so the stop callback does not keep the listener alive.
         synchronized(stopCallback.b) {
            stopCallback.b.add(new WeakReference(completeListener));
         }

         task.j();
         // Failures get their own listener, separate from the completion handler.
         a0_2 failureHandler = new a0_2(16);
         b2.g_2 failureListener = new b2.g_2(executor, failureHandler);
         task.b.d(failureListener);
         task.j();
      }
   }
}
