/*
 * Signs the player in to Google Play Games and issues the score, snapshot and achievement calls
 * that need a signed-in account, reporting state changes to the game host as events. run() checks
 * that Play services are available and builds sign-in options that add the Drive app-data scope.
 * It then gets a result from a saved sign-in, an immediate sign-in-required status or a silent
 * sign-in, and hands that result to a RenderScene completion handler. onSignedIn builds four
 * NetworkClients from the account. signingIn, signedIn and status are the shared state; onSignedIn
 * posts event 3 when it has no achievements to load, onSignInFailed posts event 2 and signOut
 * posts event 1.
 */
package app.signin;

import a3.PlayLogger;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.PlayGamesCallback;
import androidx.fragment.app.u_2;

import api.ApiSettings;
import api.SimplePendingResult;

import app.signin2.AccountExtractor;
import app.signin2.SignInClient;
import app.signin2.SignInResultImpl;

import auth.SignInSupport;

import availability.DefaultAvailabilityChecker;

import b2.ReviewTask;

import client.GameRegistry;

import common.ObjectUtils;
import common.ResultTaskListener;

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

import q0.NetworkClient;

import r0.RequestBuilder;

import t0.z_2;

import tasks.ReviewTaskSource;

/**
 * As a Runnable, run() is the entry point that starts a sign-in attempt; as an EventTarget it is
 * the target of every event this class posts.
 */
public final class GoogleSignInHelper extends EventTarget implements Runnable {
   public NetworkClient scoresClient;
   public NetworkClient snapshotsClient;
   public NetworkClient leaderboardsClient;
   public NetworkClient achievementsClient;
   public String playerId;
   public boolean signingIn;
   public boolean signedIn;
   /**
    * Set to 1 on a finished sign-in, 3 on sign-out, or the code passed to onSignInFailed, such as
    * 2 when Play services are unavailable.
    */
   public int status;
   public static GoogleSignInHelper instance;
   /**
    * May be null, in which case onSignedIn treats it like an empty achievement list;
    * updateAchievementProgress reads its achievements directly, so it must be set before that
    * runs.
    */
   public static GameData config;
   public SignInClient signInClient;
   /**
    * Maps an achievement key to a j1.a_2 entry; a key with no entry means
    * updateAchievementProgress records progress locally but sends nothing.
    */
   public final HashMap pendingProgress = new HashMap<>();
   /**
    * Bit set read by hasFlag, one bit per flag index.
    */
   public int flags;
   /**
    * Description given to the cloud snapshots written.
    */
   public String title;

   /**
    * awaitingActivityResult is set before the launch so MainActivity already knows a result is due
    * when it returns; the getClass() call throws NullPointerException if no activity is set.
    */
   public static void startSignInIntent(final int reqCode, final Intent intent) {
      Platform.activity.getClass();
      MainActivity.awaitingActivityResult = true;
      Platform.activity.startActivityForResult(intent, reqCode);
   }

   /**
    * The flag alone is not trusted: the stored account is read under the storage lock, and if it
    * has gone, signOut runs and posts event 1, so any guarded call below can end the session.
    */
   public final boolean isSignedIn() {
      if (!this.signedIn) {
         return false;
      } else {
         l_2 storage = l_2.f(Platform.activity);
         GoogleSignInAccount account;
         synchronized(storage) {
            account = storage.d;
         }

         if (account == null) {
            this.signOut();
            return false;
         } else {
            return true;
         }
      }
   }

   public final boolean hasFlag(final int x) {
      // Example: x = 3 tests mask 8; Java uses only the low five bits of the shift count, so x =
      // 32 tests the same bit as x = 0.
      return (this.flags & 1 << x) != 0;
   }

   /**
    * The leaderboard id is sent as its decimal string, with false as the second argument to z_2;
    * results go to SnapshotLoadListener and SubmitScoreListener, and any exception thrown while
    * sending is logged, not rethrown.
    */
   public final void submitScore(final int lbId) {
      if (this.isSignedIn()) {
         try {
            String name = String.valueOf(lbId);
            NetworkClient client = this.scoresClient;
            // Throws NullPointerException if scoresClient was never set, which the catch below
            // logs.
            client.getClass();
            RequestBuilder request = RequestBuilder.create();
            request.call = new z_2(name, false);
            request.methodKey = 6671;
            ReviewTask task = client.execute(1, request.build());
            task.addSuccessListener(new SnapshotLoadListener(lbId, this));
            task.addFailureListener(new SubmitScoreListener(lbId));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   /**
    * All four clients are built from the same account before any request is sent, so they exist by
    * the time the two startup requests on achievementsClient run.
    */
   public final void onSignedIn(final GoogleSignInAccount account) {
      MainActivity activity = Platform.activity;
      u_2 gamesApi = i1.g_2.a;
      ObjectUtils.checkNotNull(account, "GoogleSignInAccount must not be null");
      this.achievementsClient = new NetworkClient(activity, i1.g_2.a(account));
      MainActivity activity1 = Platform.activity;
      this.scoresClient = new NetworkClient(activity1, i1.g_2.a(account));
      MainActivity activity2 = Platform.activity;
      this.snapshotsClient = new NetworkClient(activity2, i1.g_2.a(account));
      MainActivity activity3 = Platform.activity;
      this.leaderboardsClient = new NetworkClient(activity3, i1.g_2.a(account));
      NetworkClient client = this.achievementsClient;
      GameSurfaceView view = Platform.surfaceView;
      client.getClass();
      RequestBuilder request = RequestBuilder.create();
      request.call = new v1.b_2(9, view);
      request.methodKey = 6617;
      client.execute(1, request.build());
      NetworkClient client1 = this.achievementsClient;
      client1.getClass();
      RequestBuilder request1 = RequestBuilder.create();
      request1.call = new v1.b_2(2);
      request1.methodKey = 6616;
      client1.execute(1, request1.build());
      // With no configured achievements, sign-in finishes here; otherwise the loader thread is
      // started and signedIn, status and the event are not set by this method.
      if (config == null || config.achievements.length <= 0) {
         this.status = 1;
         this.signedIn = true;
         this.signingIn = false;
         GameHost.postEvent(this, 3, (Object)null);
      } else {
         (new Thread(new androidx.activity.AchievementLoader(6, this))).start();
      }
   }

   /**
    * Only the sign-in, snapshot and leaderboard clients are cleared; the event is posted after the
    * fields change, so a handler sees signedIn already false.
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

   /**
    * Same reset as onSignInFailed but with status 3 and event 1, and isSignedIn calls it when the
    * stored account disappears.
    */
   public final void signOut() {
      this.signInClient = null;
      this.snapshotsClient = null;
      this.leaderboardsClient = null;
      this.status = 3;
      this.signedIn = false;
      this.signingIn = false;
      GameHost.postEvent(this, 1, (Object)null);
   }

   /**
    * Sent through snapshotsClient with 0 as the first argument to execute, where the other request
    * methods pass 1; callbacks 13 and 14 receive success and failure.
    */
   public final void loadAchievements() {
      if (this.isSignedIn()) {
         try {
            NetworkClient client = this.snapshotsClient;
            client.getClass();
            RequestBuilder request = RequestBuilder.create();
            request.call = v1.b_2.d;
            request.methodKey = 6601;
            ReviewTask task = client.execute(0, request.build());
            task.addSuccessListener(new PlayGamesCallback(13));
            task.addFailureListener(new PlayGamesCallback(14));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   /**
    * Same pattern as loadAchievements on leaderboardsClient, with callbacks 18 and 19.
    */
   public final void loadLeaderboards() {
      if (this.isSignedIn()) {
         try {
            NetworkClient client = this.leaderboardsClient;
            client.getClass();
            RequestBuilder request = RequestBuilder.create();
            request.call = v1.b_2.c;
            request.methodKey = 6630;
            ReviewTask task = client.execute(0, request.build());
            task.addSuccessListener(new PlayGamesCallback(18));
            task.addFailureListener(new PlayGamesCallback(19));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   public final void updateAchievementProgress(final int id, final int achievedPercent) {
      Achievement achievement = null;
      Achievement[] achievements = config.achievements;

      // Linear search by id; an unknown id leaves achievement null and the call does nothing.
      for(int index = 0; index < achievements.length; ++index) {
         if (id == achievements[index].id) {
            achievement = achievements[index];
            break;
         }
      }

      if (achievement != null) {
         // Scales progress to a capped percent with integer division, e.g. goal 8 and progress 3
         // give 300 / 8 = 37, and progress 10 gives 125, capped to 100.
         int percent = Math.min(100 * achievedPercent / achievement.goal, 100);
         // Only a strict rise goes further, so repeated or lower values send nothing; the local
         // percent is stored before the sign-in check, so a report skipped while signed out is not
         // resent by a later call with the same value.
         if (percent > achievement.percent) {
            achievement.percent = percent;
            String key = achievement.key;
            if (this.isSignedIn()) {
               j1.a_2 progress = (j1.a_2)this.pendingProgress.get(key);
               if (progress != null) {
                  try {
                     // Incremental achievements report steps, others are unlocked once complete
                     if (progress.h() == 1) {
                        NetworkClient client = this.snapshotsClient;
                        client.getClass();
                        RequestBuilder request = RequestBuilder.create();
                        com.android.billingclient.api.e_2 steps = new com.android.billingclient.api.e_2();
                        steps.b = key;
                        // The raw progress value, not the scaled percent, is what gets sent here.
                        steps.c = achievedPercent;
                        request.call = steps;
                        request.methodKey = 6609;
                        client.execute(1, request.build());
                     } else if (percent == 100) {
                        NetworkClient client = this.snapshotsClient;
                        client.getClass();
                        RequestBuilder request = RequestBuilder.create();
                        request.call = new PlayLogger(7, key);
                        request.methodKey = 6605;
                        client.execute(1, request.build());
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
    * maxSize is not used as a size: its decimal string is the name sent in the lookup, while
    * dataSize sets how many leading bytes of data are saved.
    */
   public final void saveSnapshot(final byte[] data, final int maxSize, final int dataSize) {
      if (this.isSignedIn()) {
         byte[] bytes;
         // Example: a 1024-byte buffer with dataSize 300 is copied into a new 300-byte array; when
         // the lengths match, the caller's array is used directly.
         if (dataSize != data.length) {
            bytes = new byte[dataSize];
            System.arraycopy(data, 0, bytes, 0, dataSize);
         } else {
            bytes = data;
         }

         try {
            // playerId is read now, so SnapshotWriter gets the id current when the request was
            // made even if the field changes before the lookup succeeds.
            String player = this.playerId;
            String name = String.valueOf(maxSize);
            NetworkClient client = this.scoresClient;
            client.getClass();
            RequestBuilder request = RequestBuilder.create();
            request.call = new z_2(name, true);
            request.methodKey = 6671;
            ReviewTask task = client.execute(1, request.build());
            task.addSuccessListener(new SnapshotWriter(this, bytes, player));
            task.addFailureListener(new PlayGamesCallback(15));
         } catch (final Exception e) {
            Platform.logException(e);
         }
      }
   }

   @Override
   public final void run() {
      DefaultAvailabilityChecker availability = DefaultAvailabilityChecker.instance;
      // A result of 0 means Play services are usable; anything else fails the sign-in before a
      // dialog is shown.
      int result = availability.checkAvailability(Platform.activity, 12451000);
      if (result != 0) {
         // Posts event 2 first, so the game sees the failure whether or not a dialog can be built.
         this.onSignInFailed(2);
         Dialog dialog = availability.c(Platform.activity, result, 29460, null);
         // When the availability checker returns no dialog for this result, a plain alert is shown
         // instead.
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
         ObjectUtils.checkNotNull(defaults);
         // Every field of the default options is copied so the rebuilt options differ only in
         // their scopes.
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
         // When scope p is in the set, scope o is removed from it.
         if (scopeSet.contains(GoogleSignInOptions.p)) {
            Scope redundantScope = GoogleSignInOptions.o;
            if (scopeSet.contains(redundantScope)) {
               scopeSet.remove(redundantScope);
            }
         }

         // The set already holds the app-data scope, so it is never empty here and scope n is
         // added whenever an ID token is requested.
         if (idTokenRequested && (account == null || !scopeSet.isEmpty())) {
            scopeSet.add(GoogleSignInOptions.n);
         }

         ArrayList scopes = new ArrayList<>(scopeSet);
         GoogleSignInOptions gsio = new GoogleSignInOptions(3, scopes, account, idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensions, logSessionId);
         MainActivity activity = Platform.activity;
         u_2 signInApi = j0.a_2.a;
         PlayGamesCallback exceptionMapper = new PlayGamesCallback(26);
         Looper mainLooper = activity.getMainLooper();
         ObjectUtils.checkNotNull(mainLooper, "Looper must not be null.");
         ApiSettings settings = new ApiSettings(exceptionMapper, mainLooper);
         SignInClient client = new SignInClient(activity, activity, signInApi, gsio, settings);
         // Kept so that onSignInFailed and signOut can drop it.
         this.signInClient = client;
         GameRegistry apiClient = client.registry;
         Context context = client.context;
         GoogleSignInOptions clientOptions = (GoogleSignInOptions)client.options;
         boolean signInRequired;
         // An availability value of 3 selects the path that completes at once with status code 4
         // instead of trying a silent sign-in.
         if (client.getAvailability() == 3) {
            signInRequired = true;
         } else {
            signInRequired = false;
         }

         PlayLogger logger = SignInSupport.logger;
         logger.log("silentSignIn()");
         logger.log("getEligibleSavedSignInResult()");
         ObjectUtils.checkNotNull(clientOptions);
         SignInResultImpl savedResult = null;
         l_2 storage = l_2.f(context);
         GoogleSignInOptions savedOptions;
         synchronized(storage) {
            savedOptions = storage.e;
         }

         // A stored sign-in is reused only if it matches the requested options and has not expired
         if (savedOptions != null) {
            Account savedAccountName = savedOptions.d;
            Account requestedAccount = clientOptions.d;
            boolean sameAccount;
            // Null-safe comparison: both accounts null counts as the same account.
            if (savedAccountName == null) {
               sameAccount = requestedAccount == null;
            } else {
               sameAccount = savedAccountName.equals(requestedAccount);
            }

            // Reuse also needs no server auth code in the request, and, when an ID token is
            // requested, a saved ID token for the same server client id.
            if (sameAccount && !clientOptions.f && (!clientOptions.e || savedOptions.e && ObjectUtils.equal(clientOptions.h, savedOptions.h))) {
               Set savedScopes = new HashSet<>(new ArrayList<>(savedOptions.c));
               ArrayList requestedScopes = new ArrayList<>(clientOptions.c);
               // The saved scopes must cover every requested scope; extra saved scopes do not
               // block reuse.
               if (savedScopes.containsAll(new HashSet<>(requestedScopes))) {
                  l_2 accountStorage = l_2.f(context);
                  GoogleSignInAccount savedAccount;
                  synchronized(accountStorage) {
                     savedAccount = accountStorage.d;
                  }

                  // The account's i value, in seconds, must be more than 300 seconds ahead of now:
                  // at 1000 s, i = 1250 fails since 1000 is not below 950, while i = 1400 passes.
                  if (savedAccount != null && System.currentTimeMillis() / 1000L < savedAccount.i + -300L) {
                     savedResult = new SignInResultImpl(savedAccount, Status.f);
                  }
               }
            }
         }

         r0.i_2 pendingResult;
         // Each of the three paths is wrapped in r0.i_2, so the listener code below does not
         // depend on which path produced the result.
         if (savedResult != null) {
            logger.log("Eligible saved sign in result found");
            BasePendingResult pdr = new SimplePendingResult(apiClient, 0);
            pdr.m0(savedResult);
            pendingResult = new r0.i_2(pdr);
         } else if (signInRequired) {
            Status requiredStatus = new Status(4, null, null, null);
            SignInResultImpl requiredResult = new SignInResultImpl(null, requiredStatus);
            BasePendingResult pdr = new SimplePendingResult(apiClient, 0);
            pdr.m0(requiredResult);
            pendingResult = new r0.i_2(pdr);
         } else {
            logger.log("trySilentSignIn()");
            o0.g_2 silentSignIn = new o0.g_2(apiClient, context, clientOptions);
            // Only this path does real work through the dispatcher; the other two complete their
            // pending result at once.
            apiClient.dispatcher.dispatch(0, silentSignIn);
            pendingResult = new r0.i_2(silentSignIn);
         }

         AccountExtractor accountExtractor = SignInClient.accountExtractor;
         ReviewTaskSource taskSource = new ReviewTaskSource();
         // Passes the pending result on to taskSource's task, using accountExtractor to turn the
         // result into the task's value.
         ResultTaskListener resultCallback = new ResultTaskListener(pendingResult, taskSource, accountExtractor);
         pendingResult.z.i0(resultCallback);
         ReviewTask task = taskSource.a;
         MainActivity lifecycleActivity = Platform.activity;
         // RenderScene receives this helper and handles the finished task on the executor taken
         // from b2.f_2.
         RenderScene completeHandler = new RenderScene(this);
         task.getClass();
         b2.l_2 executor = b2.f_2.a;
         b2.i_2 completeListener = new b2.i_2((Executor)executor, (b2.b_2)completeHandler);
         task.b.d(completeListener);
         // Ties the completion listener to the activity's lifecycle
         r0.f_2 lifecycleFragment = LifecycleCallback.b(lifecycleActivity);
         b2.m_2 stopCallback;
         synchronized(lifecycleFragment) {
            // An existing callback registered under this tag is reused, so repeated sign-ins share
            // one per activity.
            stopCallback = (b2.m_2)lifecycleFragment.h(b2.m_2.class, "TaskOnStopCallback");
            if (stopCallback == null) {
               stopCallback = new b2.m_2(lifecycleFragment);
            }
         }

         synchronized(stopCallback.b) {
            // Held through a WeakReference, so the stop callback does not keep the listener
            // reachable by itself.
            stopCallback.b.add(new WeakReference(completeListener));
         }

         task.j();
         // The failure handler is added without the lifecycle registration that the completion
         // listener gets.
         PlayGamesCallback failureHandler = new PlayGamesCallback(16);
         b2.g_2 failureListener = new b2.g_2(executor, failureHandler);
         task.b.d(failureListener);
         task.j();
      }
   }
}
