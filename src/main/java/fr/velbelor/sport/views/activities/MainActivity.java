/*
 * Hosts the web app in a WebView and hands its screen to a WAMainViewController, which gets the
 * views looked up in onCreate. The activity forwards resume, pause, activity results and
 * notification intents to that controller, and sends listed permission request codes to
 * WAPermissionsService. Back presses only walk the WebView history, and only when the controller
 * reports that no splash, offline or geo IP screen is showing. onCreate also registers with the
 * AppsFlyer SDK and starts it.
 */
package fr.velbelor.sport.views.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appsflyer.AppsFlyerLib;

import fr.velbelor.sport.R;
import fr.velbelor.sport.common.bases.BaseActivity;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.controllers.WAMainViewController;
import fr.velbelor.sport.interfaces.UIMainViewInterface;
import fr.velbelor.sport.managers.AppManager;
import fr.velbelor.sport.services.WAPermissionsService;

public class MainActivity extends BaseActivity implements UIMainViewInterface.View {
    private WebView mWebViewApp;
    /**
     * Built in onCreate, but setController can replace it; onBackPressed and onNewIntent check it
     * for null before use.
     */
    private WAMainViewController mWAMainViewController;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ConstraintLayout mLayoutPermission;
    private Button mBtnActivate;
    private ProgressBar mProgressBar;
    private FrameLayout mCustomViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 28+, any process other than the two main package processes gets its own WebView
        // data directory suffix, named after the process. It must be set before the layout
        // creates the first WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            boolean isSuffixApplied = !("fr.velbelor.sport".equals(processName) || "fr.velbelor.sport.huawei".equals(processName));
            if (isSuffixApplied) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        setContentView(R.layout.activity_main);

        this.mWebViewApp = findViewById(R.id.id_webView);
        this.mSwipeRefreshLayout = findViewById(R.id.id_swipe_refresh);
        this.mLayoutPermission = findViewById(R.id.layout_permission);
        this.mProgressBar = findViewById(R.id.id_progress);
        this.mBtnActivate = findViewById(R.id.activate_button);
        this.mCustomViewContainer = findViewById(R.id.id_content);

        // The controller takes this activity both as context and as its view; create needs the
        // views found above, so the lookups must come first.
        this.mWAMainViewController = new WAMainViewController(this, this);
        AppManager.getInstance().setContext(this);
        this.mWAMainViewController.create(this, mWebViewApp, mSwipeRefreshLayout, mProgressBar, mLayoutPermission, mCustomViewContainer);

        // The settings shortcut only acts on API 23 and later; on older devices the click does
        // nothing.
        mBtnActivate.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WAPermissionsService.getInstance(this, mWebViewApp).goToSettings(this);
            }
        });


        // Registers the uninstall token and passes push data from the launching intent before
        // starting the SDK for the whole application.
        AppsFlyerLib.getInstance().updateServerUninstallToken(this.getApplicationContext(), "YOUR_FCM_SENDER_ID");
        AppsFlyerLib.getInstance().sendPushNotificationData(this);

        AppsFlyerLib.getInstance().start(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWAMainViewController.resume();
        // The intent that launched or last reached the activity is handled as a possible
        // notification, then cleared so the next onResume does not handle the same notification
        // again.
        mWAMainViewController.onNotificationOpened(getIntent());
        setIntent(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWAMainViewController.onPause();
    }

    @Override
    public void onBackPressed() {
        //Check if another screen (splash, offline, geo IP) is covering the webapp.
        if (mWAMainViewController != null
                && !mWAMainViewController.isSplashShown()
                && !mWAMainViewController.getAppManager().isOfflineActivityVisible()
                && !getWAMainViewController().getAppManager().isGeoIPActivityVisible()) {

            // When there is no WebView history, or a cover screen is showing, the press is
            // consumed and the activity stays open, because the base onBackPressed is never
            // called.
            if (mWebViewApp != null && mWebViewApp.canGoBack()) {
                mWebViewApp.goBack();
            }
        }
    }

    /**
     * Finds this process by matching its pid against the running app processes; returns null for a
     * null context or when no entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void setController(UIMainViewInterface.Controller controller) {
        // The cast means any controller that is not a WAMainViewController throws
        // ClassCastException here.
        this.mWAMainViewController = (WAMainViewController) controller;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The five permission request codes owned by the permission service go to it; any other
        // code falls back to the base handling.
        if (Constants.KEY_REQUEST_CODE_PERMISSION_NOTIFICATION == requestCode ||
                requestCode == Constants.KEY_REQUEST_CODE_PERMISSION_STORAGE
                || requestCode == Constants.KEY_REQUEST_CODE_PERMISSION
                || requestCode == Constants.KEY_REQUEST_CODE_PERMISSION_CAMERA_WITH_STORAGE
                || requestCode == Constants.KEY_REQUEST_CODE_PERMISSION_IMAGE) {
            WAPermissionsService.getInstance(this, mWebViewApp).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The base class sees the result first, then the controller.
        mWAMainViewController.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (mWAMainViewController != null) {
            // The new intent is handled here at once and is never stored with setIntent, so the
            // following onResume finds a null intent and does not handle it a second time.
            mWAMainViewController.onNotificationOpened(intent);
            setIntent(null);
        }

    }

    public WAMainViewController getWAMainViewController() {
        return mWAMainViewController;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Only logs the call; no state is added to the bundles.
        Log.d("Tag", "onSaveInstanceState Called");
    }

}
