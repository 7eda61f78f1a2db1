/*
 * Holds screen and viewport state that the whole app shares through static fields, and registers
 * each new host as the single GameApp instance. updateProjection turns the viewport size into an
 * orthographic matrix. requestReviewIfDue and requestRestore rate-limit prompts using day counts
 * and timestamps. refreshLayout compares the packed screen size with sizeKey and previousHeight,
 * picks render passes, frees old render targets, prepares the passes, and hands those with flag
 * bit 1 to RenderContext.rebuildChain.
 */
package mojo;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Locale;

import billing.BillingService;
import app.game.GameApp;
import app.game.GameController;
import game.render.ColorValue;
import app.mesh.ClearPass;
import app.mesh.ColorAdjustPass;
import app.mesh.CrossFadePass;
import app.mesh.RenderContext;
import app.mesh.RenderPass;
import app.mesh.RenderTarget;
import app.util.AppUtil;
import app.util2.ObjectStack;

/**
 * Abstract base for a platform host that runs the game loop.
 * Holds static state (dimensions, density, etc.) shared across subclasses.
 */
public abstract class GameHost extends EventTarget {
	public boolean dirty;
	public int activityStateCode;
	public Activity activity;
	public static GameApp instance;
	public static int previousHeight;
	public static boolean restoreBlocked;
	/**
	 * Dimensions of the screen or viewport.
	 */
	public static int width, height;
	public static float density;
	/**
	 * Viewport dimensions in pixels (used for projection).
	 */
	public static int viewportWidth, viewportHeight;
	public static float scale;
	/**
	 * Overwritten by refreshLayout with AppUtil.gpuFrameTime's result, which is then compared
	 * against 235, 280 and 300 to choose passes.
	 */
	public static int apiLevel;
	public static int frameCounter;
	public static int inputCounter;
	public static int touchCounter;
	public static int lastTouchCode;
	public static GameLoop gameLoop;
	public static ScreenTransition transition;
	/**
	 * Wall-clock millis before which a non-forced requestRestore does nothing; requestRestore
	 * pushes it five minutes ahead on each attempt.
	 */
	public static long nextRestoreTime;
	/**
	 * Twelve int slots, created zeroed per host.
	 */
	public final int[] counters;
	public final RenderContext renderBatch;
	/**
	 * Day of the last review prompt, number of prompts shown and the app version they were counted for.
	 */
	public int lastReviewDay;
	public int reviewCount;
	/**
	 * Stores the upper 16 bits of Manifest.pacingLevel; a different value resets the prompt count
	 * to zero.
	 */
	public int reviewVersion;

	public static void postEvent(
			EventTarget source,
			int code,
			Object msg) {
		// Needs gameLoop to be assigned before any event is posted.
		gameLoop.postFrameEvent(source, code, msg);
	}

	/**
	 * Sets the projection to an orthographic view of the viewport with the origin at the top left.
	 */
	public static void updateProjection() {
		final int w = viewportWidth;
		final int h = viewportHeight;
		final float left = 0;
		final float right = w;
		final float bottom = h;
		// Bit 1 is set before the zero-size check, so it stays set even when the method throws.
		ShaderState.dirtyFlags |= 1;
		final ColorValue projection = ShaderState.projection;
		final float spanX = right - left;
		final float spanY = left - bottom;
		// A zero-width or zero-height viewport would divide by zero, so it is rejected instead.
		if (spanX == 0.0F || spanY == 0.0F) {
			throw new IllegalArgumentException();
		}
		// With w = 800, m00 = 0.0025 and m03 = -1, so x = 0 maps to -1 and x = 800 maps to 1.
		projection.m00 = 2.0F / spanX;
		projection.m01 = 0.0F;
		projection.m02 = 0.0F;
		projection.m03 = -(right + left) / spanX;
		projection.m10 = 0.0F;
		// spanY is -h, so m11 = -2/h and m13 = 1; y = 0 maps to 1 and y = h maps to -1, putting
		// the origin at the top.
		projection.m11 = 2.0F / spanY;
		projection.m12 = 0.0F;
		projection.m13 = -(left + bottom) / spanY;
		projection.m20 = 0.0F;
		projection.m21 = 0.0F;
		// m22 = -1 and m23 = 0 match an orthographic depth range from -1 to 1.
		projection.m22 = -1.0F;
		projection.m23 = -0.0F;
		projection.m30 = 0.0F;
		projection.m31 = 0.0F;
		projection.m32 = 0.0F;
		projection.m33 = 1.0F;
	}

	/**
	 * Called when the display configuration has changed.
	 */
	public abstract void configurationChanged();

	public GameHost() {
		this.counters = new int[12];
		this.renderBatch = new RenderContext();
		// The cast throws ClassCastException unless the subclass is a GameApp; the latest host
		// constructed replaces any earlier one.
		instance = (GameApp)this;
	}

	public int sizeKey() {
		final int preset = Manifest.selectResolution(width, height, density);
		// Falls back to packing width in the high 16 bits and height in the low 16 bits, e.g.
		// 1080x1920 gives 70780800; heights above 65535 would overlap the width bits.
		return preset != 0 ? preset : (width << 16) | height;
	}

	public final void attachActivity(Activity activity) {
		// Links the current activity as the new one's predecessor before switching.
		activity.previous = this.activity;
		setActivity(activity);
	}

	/**
	 * Requests the in-app review flow when enough days have passed since the last prompt.
	 * At most four prompts are shown per app version.
	 */
	public final void requestReviewIfDue() {
		if (!Platform.hasFeature(15))
			return;

		final long millis = System.currentTimeMillis();
		// Whole UTC days since the epoch, so prompts are paced by calendar day and not by hours.
		final int currentDay = (int)(millis / ((long)24 * 60 * 60 * 1000));

		final int currentColumn = Manifest.pacingLevel >> 16;
		int shownCount = this.reviewCount;
		// Reset the count on a new app version
		if (currentColumn != this.reviewVersion)
			shownCount = 0;

		if(shownCount >= 4)
			return;

		// The first prompt has no wait, the second waits 7 days, and the third and fourth wait 14;
		// with lastReviewDay 19000 and a count of 1, the next prompt is due on day 19007.
		final int intervalDays = shownCount == 1 ? 7 : shownCount >= 2 ? 14 : 0;

		if(currentDay < this.lastReviewDay + intervalDays) {
			return;
		}

		// Pacing state is written before the request is made, so a prompt counts even if the
		// request later fails.
		this.lastReviewDay = currentDay;
		this.reviewCount = shownCount + 1;
		this.reviewVersion = currentColumn;

		final Context context = Platform.context;
		if (AppUtil.fragmentState == null) {
			final Context applicationContext = context.getApplicationContext();
			// Uses the application context when one exists, so the cached manager does not keep a
			// shorter-lived context alive.
			final Context ctx = applicationContext != null ? applicationContext : context;
			AppUtil.fragmentState = new androidx.fragment.app.u_2(new c2.g_2(ctx));
		}
		final c2.g_2 mgr = (c2.g_2) AppUtil.fragmentState.c;
		final a3.PlayLogger logger = c2.g_2.c;
		logger.log("requestInAppReview (%s)", new Object[] { mgr.b });

		final d2.f_2 connection = mgr.a;
		b2.ReviewTask task;
		// With no service connection, the task is completed at once with an error status whose
		// code is -1; the message suffix is empty when the error table has no entry for -1.
		if (connection == null) {
			if (Log.isLoggable("PlayCore", 6)) {
				Log.e("PlayCore",
						a3.PlayLogger.c(logger.c, "Play Store app is either not installed or not the official version", new Object[0]));
			}
			final HashMap codes = e2.a_2.a;
			final Integer code = -1;
			final String message = String.format(Locale.getDefault(), "Review Error(%d): %s", Integer.valueOf(-1),
					!codes.containsKey(code) ? ""
					: (String) codes.get(code)
					+ " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
					+ (String) e2.a_2.b.get(code) + ")");
			final Status status = new Status(-1, message, null, null);
			final c2.a_2 error = new c2.a_2(status);
			task = new b2.ReviewTask();
			task.g(error);
		} else {
			final tasks.ReviewTaskSource source = new tasks.ReviewTaskSource();
			final c2.e_2 callback = new c2.e_2(mgr, source, source);
			final d2.d_2 request = new d2.d_2(connection, source, source, callback);
			connection.a().post(request);
			task = source.a;
		}
		// The listener is attached to both the failed task and the posted one.
		if (task != null) {
			task.a(new e0.ReviewListener(1));
		}
	}

	/**
	 * @param force true to request even if not within the allowed time interval
	 */
	public final void requestRestore(
			GameController source,
			boolean force) {
		if (restoreBlocked)
			return;

		if (GameController.instance.getTier() == 3)
			return;

		final BillingService bs = Platform.getBillingService();
		if (bs == null)
			return;

		final long millis = System.currentTimeMillis();
		// With force set the request runs even inside the window, but it still restarts the
		// five-minute window.
		final boolean intervalElapsed = millis >= GameHost.nextRestoreTime;

		if (!force && !intervalElapsed) {
			return;
		}

		GameHost.nextRestoreTime = millis + (5 * 60 * 1000);

		// An unopened service only gets the listener and is opened; the force flag reaches the
		// service only when it is already open.
		if (!bs.isOpen()) {
			bs.ensureListener(source);
			bs.open();
		} else {
			bs.requestRestore(force);
		}
	}

	public abstract void update();

	/** Sets or clears option bits; the application keeps them and saves them. */
	public abstract void setOptionFlag(int flag, boolean on);

	public final void setActivity(Activity ctx) {
		final Activity previous = this.activity;

		if (previous == ctx)
			return;

		// The activity that switchTo returns becomes current, and it may differ from ctx; an
		// activity must already be set, since switchTo is called on it.
		this.activity = previous.switchTo(ctx);
	}

	/**
	 * Rebuilds the render pass chain for the current screen size and GPU score.
	 */
	public final void refreshLayout() {
		apiLevel = AppUtil.gpuFrameTime(width * height, GameRegistry.rendererName);
		final int oldKey = sizeKey();
		final int newKey = (width << 16) | height;
		final ObjectStack passes = new ObjectStack();
		// True only when Manifest.selectResolution gives a nonzero preset that differs from the
		// packed size, because sizeKey otherwise returns that same packed value.
		final boolean keyChanged = oldKey != newKey;
		final GameApp app = (GameApp)this;
		final boolean heightGrew = height != previousHeight;
		final boolean launched = app.loaded;

		int passMask = 7;
		// Mask used when the height changed: 7 if the size key changed as well, else 4
		int fallbackMask = 4;

		// Before loading finishes, a changed key always ends with passMask 7, and ColorAdjustPass
		// variant 0 is added only when the height is unchanged.
		if(!launched && keyChanged) {
			app.extendedVersion = true;
			fallbackMask = 7;
			if(!heightGrew) {
				passes.push(ColorAdjustPass.getInstance(0));
			} else {
				passMask = fallbackMask;
			}
		} else {
			if (keyChanged) {
				if (apiLevel < 235) {
					if (ClearPass.instance == null)
						ClearPass.instance = new ClearPass();
					passes.push(ClearPass.instance);
				} else {
					// Scores of 300 and above use variant 0, and 235 to 299 use variant 1; the
					// size is invalidated only when the variant actually changes.
					final int simpleMode = apiLevel >= 300 ? 0 : 1;
					if(CrossFadePass.instance == null) CrossFadePass.instance = new CrossFadePass();
					final CrossFadePass cf = CrossFadePass.instance;
					if (cf.variant != simpleMode) {
						cf.variant = simpleMode;
						cf.invalidateSize();
					}
					passes.push(CrossFadePass.instance);
				}
				fallbackMask = 7;
			}

			if(!heightGrew) {
				// For example, 300x400 at density 100 gives 500/100 = 5, which is not above 6.3,
				// so variant 0 is used.
				final float diagonalInches = (float)Math.sqrt(height * height + width * width) / density;
				final boolean isLargeScreen = diagonalInches > 6.3F & !GameApp.pendingReset;
				passes.push(ColorAdjustPass.getInstance((isLargeScreen & (apiLevel >= 280)) ? 1 : 0));
				final ColorAdjustPass ca = ColorAdjustPass.instance;
				if (ca != null) {
					ca.contrast = 0.3F;
					ca.gamma = 1.0F;
				}
			} else {
				// After a height change no colour pass is added, and the mask becomes 7 if the key
				// also changed, otherwise 4.
				passMask = fallbackMask;
			}
		}

		// Apply the new pass configuration to the chain
		final RenderContext gb = this.renderBatch;
		gb.filterMode = passMask;
		gb.enabledMask = -1;
		final RenderPass[] list = gb.passes;
		// Frees the framebuffer and texture of each pooled target; entries without a framebuffer
		// are left alone.
		for (int i = 0; i < gb.targetCount; i++) {
			final RenderTarget target = gb.targetPool[i];
			final androidx.fragment.app.Framebuffer framebuffer = target.framebuffer;
			if (framebuffer != null) {
				((Disposable) framebuffer.handle).dispose();
				target.texture.handle.release();
				target.width = 0;
				target.height = 0;
				target.framebuffer = null;
				target.texture = null;
			}
		}
		// The pool is treated as empty so passes allocate fresh targets at the new size.
		gb.targetCount = 0;
		gb.pendingId = 0;
		for (int i = 0, n = passes.size; i < n; i++)
			list[gb.pendingId++] = (RenderPass) passes.elements[i];
		final int passCount = gb.pendingId;
		for (int i = 0; i < passCount; i++) {
			final RenderPass pass = list[i];
			// The owner must be assigned before prepare, which runs with it set.
			pass.owner = gb;
			pass.prepare();
		}
		int epoch = ++RenderContext.currentStateId;
		int idx = 0;
		// This runs after every prepare call, so a flag bit set during prepare decides whether the
		// pass joins the active list.
		for (int i = 0; i < passCount; i++) {
			final RenderPass pass = list[i];
			if ((pass.flags & 1) != 0) {
				pass.stateId = epoch;
				// Enabled passes are packed into allPasses with no gaps and stamped with the new
				// epoch, which marks them as current.
				gb.allPasses[idx++] = pass;
			}
		}
		gb.passCount = idx;
		gb.rebuildChain();
	}
}
