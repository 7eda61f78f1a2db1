/*
 * Starts the game on Android. onCreate fills the Platform statics and the language tag before the
 * game and its view are built. The lifecycle callbacks then keep the static visible and
 * awaitingActivityResult flags current. onDestroy tears down the view's toolkit before the
 * activity goes.
 */
package net.hexage.reaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

import app.game.GameApp;
import app.util.AppUtil;

import billing.BillingService;

import mojo.GameSurfaceView;
import mojo.Platform;

/**
 * The start class. It fills Platform, creates the game and its view, and hands the lifecycle on;
 * the view drives the game loop from its surface callbacks.
 */
public final class MainActivity extends Activity {
    public static boolean visible;
    public static boolean awaitingActivityResult;
    public static boolean isTv;
    public static boolean extendedTrial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Platform.activity = this;
        Platform.context = this.getApplicationContext();
        Platform.billingService = new BillingService();
        Platform.configuration = this.getResources().getConfiguration();
        // True on devices that report the leanback (TV) feature.
        isTv = this.getPackageManager().hasSystemFeature("android.software.leanback");
        Locale locale = Locale.getDefault();
        AppUtil.logTag = AppUtil.normalizeLanguage(locale.getLanguage(), locale.getCountry());
        // Created only after Platform and the language tag are set; the instance is not kept here.
        new GameApp();
        GameSurfaceView view = new GameSurfaceView(this);
        Platform.surfaceView = view;
        // The view gets the window before setContentView attaches it.
        view.init(this.getWindow());
        this.setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // pauseGame unregisters it when the surface goes
        GameSurfaceView.deviceTracker.inputManager.registerInputDeviceListener(GameSurfaceView.deviceTracker, null);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so visible is already false while the pause runs.
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the activity is still valid.
        Platform.surfaceView.toolkit.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result clears the flag, whatever the request or result code.
        awaitingActivityResult = false;
    }
}
