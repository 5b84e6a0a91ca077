/*
 * Hosts a web application in a WebView inside MainActivity and connects it to native features.
 * create() configures the WebView and loads the app URL. When the device is online, create() also
 * runs a geolocation access check off the main thread while a splash fragment shows and a version
 * check runs. As the WebViewClient, the controller sends tel:, mailto: and off-domain links out of
 * the WebView, and onPageFinished tells the page the device is ready. Page calls arrive through
 * the WAJsBridge bound to this object and go to service classes, which answer by evaluating
 * JavaScript in the same WebView. Offline and geolocation overlays are tracked by flags on the
 * shared AppManager so they are not stacked. The nested chrome client handles fullscreen video and
 * file uploads, and onActivityResult completes the pending upload.
 */
package fr.velbelor.sport.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appsflyer.AppsFlyerLib;
import com.urbanairship.UAirship;

import fr.velbelor.sport.R;
import fr.velbelor.sport.bridge.WAJsBridge;
import fr.velbelor.sport.common.bases.BaseActivity;
import fr.velbelor.sport.common.bases.BaseController;
import fr.velbelor.sport.common.utils.CheckVersionUtil;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.common.utils.GeoLocCheckStatus;
import fr.velbelor.sport.interfaces.UIMainViewInterface;
import fr.velbelor.sport.managers.AppManager;
import fr.velbelor.sport.managers.GeoIPManager;
import fr.velbelor.sport.models.CheckVersion;
import fr.velbelor.sport.models.JsResult;
import fr.velbelor.sport.services.WABrowserService;
import fr.velbelor.sport.services.WAKeyBoardService;
import fr.velbelor.sport.services.WANetworkService;
import fr.velbelor.sport.services.WAPermissionsService;
import fr.velbelor.sport.services.WAPullToRefreshService;
import fr.velbelor.sport.services.WAPushNotificationService;
import fr.velbelor.sport.services.WAStatusBarService;
import fr.velbelor.sport.services.WAUtilsService;
import fr.velbelor.sport.services.WAuthenticationService;
import fr.velbelor.sport.views.activities.MainActivity;
import fr.velbelor.sport.views.fragments.SplashFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance plays many roles: WebViewClient for navigation events, the target of every
 * JavaScript bridge interface, the swipe-to-refresh listener and the global layout listener. Each
 * callback therefore reaches the same fields, above all mWebViewApp, which stays null until
 * initConfigWebView runs.
 */
public class WAMainViewController extends WebViewClient implements UIMainViewInterface.Controller, BaseController.NetworkInterface, BaseController.StatusBarInterface,
        BaseController.BrowserInterface, BaseController.SplashInterface, BaseController.PermissionsInterface,
        BaseController.NotificationInterface, BaseController.KeyBoardInterface,
        BaseController.AuthenticationInterface, BaseController.PullToRefreshInterface,
        BaseController.UtilsInterface,BaseController.ActivityCycleInterface, SwipeRefreshLayout.OnRefreshListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The activity used to swap fragments, show dialogs, register the connectivity receiver, start
     * intents and give context to every service.
     */
    private MainActivity mContext;
    /**
     * Set only in create(). It is used for connectivity checks and as the activity argument of
     * WAuthenticationService.
     */
    private BaseActivity mBaseActivity;
    private UIMainViewInterface.View mMainView;
    private WebView mWebViewApp;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shared singleton holding the offline and geolocation overlay visibility flags, the app URL,
     * the launcher mode and the domain helpers used to compare URLs.
     */
    private AppManager mAppManager = AppManager.getInstance();
    /**
     * Set by showSplashView when the page asks for a splash. Cleared by hideSplashView or by the
     * next onPageFinished, which then removes the splash.
     */
    private boolean isSplashShown = false;
    /**
     * Set from outside before the user is sent to notification settings. On Android 13 and later,
     * resumeActivity consumes it once to report the new permission state.
     */
    private boolean fromNotificationSettings = false;
    /**
     * False until the first finished page of a session. reloadApp and loadURL reset it, so the
     * next finished page goes through the session-start branch of onPageFinished again.
     */
    private boolean mIsSessionStarted = false;
    private ProgressBar mProgressBar;
    private ConstraintLayout mLayoutPermission;
    /**
     * Container that receives fullscreen content, such as HTML5 video, while the WebView is
     * hidden.
     */
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null exactly while a fullscreen custom view is shown. onShowCustomView uses it to refuse
     * a second view.
     */
    private View mCustomView;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" plus the absolute path of the image file created for the camera. onActivityResult
     * returns it when the chooser result carries no data URI.
     */
    private String mCameraPhotoPath;
    /**
     * Pending callback of the WebView file chooser. It must receive either URIs or null so the
     * page's file input can finish. Every path that completes it then sets it back to null.
     */
    private ValueCallback<Uri[]> mUploadCallback;
    /**
     * Request stored so the notification-permission answer can be sent to the page after the user
     * returns from system settings.
     */
    private JsResult mJsResult;

    public ValueCallback<Uri[]> getUploadCallback() {
        return mUploadCallback;
    }

    public void setUploadCallback(ValueCallback<Uri[]> uploadCallback) {
        this.mUploadCallback = uploadCallback;
    }

    public void setCameraPhotoPath(String cameraPhotoPath) {
        this.mCameraPhotoPath = cameraPhotoPath;
    }

    public void setJsResult(JsResult mJsResult) {
        this.mJsResult = mJsResult;
    }

    public String getCameraPhotoPath() {
        return mCameraPhotoPath;
    }

    public void setFromNotificationSettings(Boolean fromNotification) {
        this.fromNotificationSettings = fromNotification;
    }

    /**
     * Only the activity and view are stored here. create() must run before any method that touches
     * the WebView, swipe layout or overlay container.
     */
    public WAMainViewController(MainActivity context, UIMainViewInterface.View mainView) {
        this.mContext = context;
        this.mMainView = mainView;
    }

    /**
     * The fields are assigned before initConfigWebView because that method reads
     * mSwipeRefreshLayout. When the device is offline, only the offline overlay is added: no
     * geolocation check, splash or version check runs until later.
     */
    @Override
    public void create(BaseActivity baseActivity, WebView waWebViewApp, SwipeRefreshLayout swipeRefreshLayout, ProgressBar progressBar, ConstraintLayout layoutPermission, FrameLayout layout) {
        this.mSwipeRefreshLayout = swipeRefreshLayout;
        this.mProgressBar = progressBar;
        this.mLayoutPermission = layoutPermission;
        this.customViewContainer = layout;
        this.mBaseActivity = baseActivity;
        initConfigWebView(waWebViewApp);
        if (!WANetworkService.isConnected(baseActivity)) {
            showOffLineFragment();
        } else {
            // The geolocation check runs in fromCallable on the io scheduler, so a slow check does
            // not block the UI thread. Its status is observed on the main thread because
            // proceedGeolocResult changes fragments and reloads the WebView.
            Observable.fromCallable(() -> GeoIPManager.getInstance().isGeoIPGranted(mContext, false))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((GeoLocCheckStatus status) -> {
                        proceedGeolocResult(status);
                    });

            // The splash with its spinner is shown at once, without waiting for the geolocation
            // check. onPageFinished or hideSplashView later clears it.
            mContext.replaceFragment(SplashFragment.getInstance(true), R.id.id_content, false);

            CheckVersionUtil checkVersionUtil = new CheckVersionUtil(mContext);
            // When version data arrives, the update prompt's listener only dismisses the dialog. A
            // failed check is only logged, so startup continues either way.
            checkVersionUtil.checkVersion(new CheckVersionUtil.IGetVersion() {
                @Override
                public void onNext(CheckVersion checkVersion) {
                    checkVersionUtil.getUrlForUpdate(checkVersion, (dialog, which) -> dialog.dismiss());
                }

                @Override
                public void onError(Throwable error) {
                    Log.e("WAAPPLICATION", "version check failed", error);
                }
            });
        }
    }

    /**
     * Both branches resume the WebView and register the connectivity receiver. Only when online is
     * the geolocation check repeated, with true as the second argument where create() passes
     * false.
     */
    @Override
    public void resume() {
        if (!WANetworkService.isConnected(mBaseActivity)) {
            resumeActivity();
        } else {
            resumeActivity();
            Observable.fromCallable(() -> GeoIPManager.getInstance().isGeoIPGranted(mContext, true))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(status -> proceedGeolocResult(status))
                    .subscribe();
        }
    }

    /**
     * The flag guard keeps repeated calls from adding a second offline fragment. The geolocation
     * overlay is removed first, so the offline screen replaces it.
     */
    private void showOffLineFragment() {
        if (!mAppManager.isOfflineActivityVisible()) {
            hideGeoLocScreenIfNecessary();
            mAppManager.setIsOfflineActivityVisible(true);
            mContext.addOffLineFragment("tag_segment_offline");
        }
    }

    /**
     * Mirror of showOffLineFragment: it acts only when the flag says the overlay is visible, and
     * clears the flag as it removes the fragment.
     */
    private void hideOffLineFragment() {
        if (mAppManager.isOfflineActivityVisible()) {
            mAppManager.setIsOfflineActivityVisible(false);
            mContext.removeOffLineFragment("tag_segment_offline");
        }
    }

    /**
     * Undoes the WebView pause done in onPause and registers the connectivity receiver. That
     * registration must stay paired with the unregisterReceiver call in onPause.
     */
    private void resumeActivity() {
        if (mWebViewApp != null) {
            mWebViewApp.resumeTimers();
            mWebViewApp.onResume();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later, returning from notification settings resets the flag
                // first, so the answer goes out once. The saved mJsResult then receives the
                // current permission.
                if (fromNotificationSettings) {
                    setFromNotificationSettings(false);
                    getPushNotificationPermissions(mJsResult);
                }
            }
        } else {
            Log.e("WAAPPLICATION", "mWebViewApp is null");
        }

        mContext.getWAGAnalyticsService().sendScreenViewEvent("/main_view");
        mContext.registerReceiver(CONNECTIVITY_RECEIVER, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Builds {"notification_permission": value} from WAPermissionsService and sends it back
     * through WAUtilsService. It passes -1 where other calls pass a Constants action key, as every
     * reply carrying its own data object in this class does.
     */
    @Override
    public void getPushNotificationPermissions(JsResult jsResult) {
        try {
            JSONObject data = new JSONObject();
            WAPermissionsService permissionsService = WAPermissionsService.getInstance(mContext, mWebViewApp);
            WAUtilsService wUtilsService = new WAUtilsService(mWebViewApp, mContext);
            data.put("notification_permission", permissionsService.getPushNotifPermission());
            wUtilsService.execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If an offline or geolocation overlay was up, the WebView reloads so the page refreshes
     * behind it. Then NOT_GRANTED shows the geolocation screen, ERROR_CHECKING swaps the
     * geolocation screen for the offline one, and every other status just removes the geolocation
     * screen.
     */
    private void proceedGeolocResult(GeoLocCheckStatus status) {
        if (mAppManager.isOfflineActivityVisible() || mAppManager.isGeoIPActivityVisible()) {
            mWebViewApp.reload();
        }
        if (GeoLocCheckStatus.NOT_GRANTED.equals(status)) {
            showGeoLocScreen();
        } else if (GeoLocCheckStatus.ERROR_CHECKING.equals(status)) {
            hideGeoLocScreenIfNecessary();
            showOffLineFragment();
        } else {
            hideGeoLocScreenIfNecessary();
        }
    }

    /**
     * The offline overlay takes precedence: while it is visible, the geolocation screen is not
     * added.
     */
    private void showGeoLocScreen() {
        if (!mAppManager.isOfflineActivityVisible()) {
            hideOffLineFragment();
            mAppManager.setGeoIPActivityVisible(true);
            mContext.addGeoLocFragment("tag_segment_geoloc");
        }
    }

    /**
     * Acts only when the shared flag marks the geolocation fragment as shown, so it can be called
     * freely from show and result paths.
     */
    private void hideGeoLocScreenIfNecessary() {
        if (mAppManager.isGeoIPActivityVisible()) {
            mAppManager.setGeoIPActivityVisible(false);
            mContext.removeGeoLocFragment("tag_segment_geoloc");
        }

    }

    @Override
    public void onDestroy() {
        Log.e("WAAPPLICATION", "onDestroy");
        // After destroy the WebView must not be used again. Callbacks that arrive later still
        // reach mWebViewApp, because the field is not cleared.
        if (mWebViewApp != null) {
            mWebViewApp.destroy();
        }
    }

    @Override
    public void onPause() {
        Log.e("WAAPPLICATION", "onPause");
        if (mWebViewApp != null) {
            mWebViewApp.onPause();
        }
        // The receiver is assigned in a field initializer, so this check always passes.
        // Unregistering pairs with the registration done on each resumeActivity.
        if (CONNECTIVITY_RECEIVER != null) {
            mContext.unregisterReceiver(CONNECTIVITY_RECEIVER);
        }

    }

    @Override
    public void openInBrowser(JsResult jsResult) {
        new WABrowserService(mContext, mWebViewApp).execEvaluateJs(jsResult);
    }

    @Override
    public void onErrorBridge(JsResult jsResult) {
        Log.e("WAAPPLICATION", "onErrorBridge");
    }

    /**
     * Both network queries pass the same request to the same service call. Telling them apart is
     * left to WANetworkService with the contents of jsResult.
     */
    @Override
    public void isNetWorkAvailable(JsResult jsResult) {
        try {
            new WANetworkService(mContext, mWebViewApp).execEvaluateJs(jsResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getConnectionType(JsResult jsResult) {
        try {
            new WANetworkService(mContext, mWebViewApp).execEvaluateJs(jsResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * On every connectivity broadcast it fills the key_on_network_changed format string with true
     * or false and runs the result as script in the page. Nothing is sent before initConfigWebView
     * has set the WebView.
     */
    BroadcastReceiver CONNECTIVITY_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = WANetworkService.isConnected(mContext) ? mContext.getString(R.string.key_on_network_changed, true) : mContext.getString(R.string.key_on_network_changed, false);
            if (mWebViewApp != null) {
                mWebViewApp.evaluateJavascript(value, s -> Log.e("WAAPPLICATION", "key_on_network_changed:" + s));
            }
        }
    };

    /**
     * Binds the bridge and both clients before loadUrl, so the first page already sees "Android"
     * and its navigation passes through this controller. Debugging of web contents is on only when
     * the app is built debuggable.
     */
    @Override
    public void initConfigWebView(final WebView webView) {
        mWebViewApp = webView;
        // Expose the JavaScript bridge to the web application as "Android"
        mWebViewApp.addJavascriptInterface(new WAJsBridge(this), "Android");
        mWebViewApp.setWebChromeClient(new CustomWebChromeClient());
        mWebViewApp.setWebViewClient(this);
        mWebViewApp.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebViewApp.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mWebViewApp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The user agent comes from AppManager and is computed with the WebView itself, before
        // JavaScript is enabled and the page loads.
        mWebViewApp.getSettings().setUserAgentString(mAppManager.getUserAgent(mContext, mWebViewApp));
        mWebViewApp.getSettings().setJavaScriptEnabled(true);
        mWebViewApp.getSettings().setDisplayZoomControls(false);
        mWebViewApp.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebViewApp.getSettings().setDomStorageEnabled(true);
        mWebViewApp.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebViewApp.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebViewApp.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // make sure the cache dir exists
        File cache = mContext.getCacheDir();
        if (!cache.exists()) {
            cache.mkdirs();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebViewApp.getSettings().setSafeBrowsingEnabled(true);
        }

        // load url
        mWebViewApp.loadUrl(mAppManager.getWAUrl());

        // Any launcher mode other than "ONLINE" also allows file-URL access, universal access from
        // file URLs, content access and third-party cookies.
        if (!mAppManager.getAppLauncherService().equals("ONLINE")) {
            mWebViewApp.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebViewApp.getSettings().setAllowUniversalAccessFromFileURLs(true);
            mWebViewApp.getSettings().setAllowContentAccess(true);
            mWebViewApp.getSettings().setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebViewApp, true);
            }
        }

        // Every layout pass of the WebView tree calls onGlobalLayout, which lets the keyboard
        // service track whether the soft keyboard is open.
        mWebViewApp.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Pull-to-refresh stays off until the page turns it on through enablePullToRefresh.
        // Refresh gestures then reach onRefresh.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(this);

    }

    /**
     * Returning true stops the WebView from loading the URL itself. tel: links open the dialer and
     * mailto: links open a mail composer, then the current page reloads.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request.getUrl().toString().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(request.getUrl().toString()));
            view.getContext().startActivity(intent);
            view.reload();
            return true;
        }
        if (request.getUrl().toString().startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(request.getUrl().toString()));
            view.getContext().startActivity(intent);
            view.reload();
            return true;
        }
        try {
            // A page outside the app's domain opens in the browser, away from the bridge
            String url = request.getUrl().toString();
            // Only top-level http or https navigations are compared: the domain of the target must
            // match the domain of the app URL. Frames, sub-resources and same-domain pages load in
            // the WebView.
            if (request.isForMainFrame() && url.startsWith("http") && !mAppManager.getDomainName(url).equals(mAppManager.getDomainName(mAppManager.getWAUrl()))) {
                mAppManager.launchUrl(mContext, url);
                return true;
            }
        } catch (URISyntaxException e) {
            // An unparsable URL is only logged, and navigation falls through to the default
            // WebView handling.
            e.printStackTrace();
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Removes every fragment over the WebView, such as a splash, and stops the refresh spinner. It
     * then sends key_on_device_ready filled with the app info JSON. Authentication starts only in
     * the evaluation callback, after the page has run that script.
     */
    private void onWebApplicationReady() {
        mContext.clearFullStack();
        mSwipeRefreshLayout.setRefreshing(false);
        String jsonString = mContext.getString(R.string.key_on_device_ready, mAppManager.appInfoParams(mContext));
        mWebViewApp.evaluateJavascript(jsonString, s -> {
            Log.e("WAAPPLICATION", "key_on_device_ready:" + s);
            WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).execEvaluateJs();
        });
        Log.i("", "here we pass");
    }

    /**
     * The older error overload only delegates to the base class, so no overlay appears here.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // An HTTP error counts only when the failing request is the app URL itself, compared
        // without case. It then shows the geolocation screen, unless the offline overlay is up.
        if (mAppManager.getWAUrl().equalsIgnoreCase(request.getUrl().toString())) {

            showGeoLocScreen();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Network-level load errors are only logged; neither the offline nor the geolocation
        // screen is shown.
        Log.e("onReceivedError", "request : " + request.getUrl().toString());
    }

    @Override
    public void showSplashView(JsResult jsResult) {
        // The spinner defaults to on. Missing or malformed args, or a missing showSpinner key,
        // throw JSONException, which is swallowed, so the default stays.
        boolean spinner = true;
        try {
            spinner = new JSONObject(jsResult.getArgs()).getBoolean("showSpinner");
        } catch (JSONException ignored) {

        }
        // The flag lets the next onPageFinished dismiss this splash even if the page never calls
        // hideSplashView.
        isSplashShown = true;
        mContext.replaceFragment(SplashFragment.getInstance(spinner), R.id.id_content, true);
    }

    @Override
    public void hideSplashView(JsResult jsResult) {
        isSplashShown = false;
        mContext.clearFullStack();
    }

    @Override
    public void onRefresh() {
        // A swipe only notifies the page through key_pull_to_refresh. The spinner stops in
        // onWebApplicationReady or through the pull-to-refresh service.
        mWebViewApp.evaluateJavascript(mContext.getString(R.string.key_pull_to_refresh), s -> Log.e("WAAPPLICATION", "onRefresh: " + s));
    }

    /**
     * "portrait" and "landscape" lock the orientation, and the reply replaces the orientation
     * value with true. Any other value unlocks it and replies false: {"orientation":"upside"} sets
     * UNSPECIFIED and answers {"orientation":false}. A missing key throws JSONException to the
     * caller, and no reply is sent.
     */
    @Override
    public void rotateActivity(JsResult jsResult) throws JSONException {
        JSONObject data = new JSONObject(jsResult.getArgs());
        String requestOrientation = data.getString("orientation");
        switch (requestOrientation){
            case "portrait":
                mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                data.put("orientation", true);
                break;
            case "landscape":
                mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                data.put("orientation", true);
                break;
            default:
                mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                data.put("orientation", false);
                break;
        }
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, -1, data);
    }

    @Override
    public void reloadApp(JsResult jsResult) {
        // The session flag is cleared before the reload, so the next finished page runs the
        // session-start branch of onPageFinished.
        mIsSessionStarted = false;
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_RELOAD_APP, null);

        mContext.getWAGAnalyticsService().sendEvent("Webview", "reloadApp");
    }

    @Override
    public void getAppInfo(JsResult jsResult) {
        try {
            // appInfoParams returns a JSON string. The same string fills key_on_device_ready in
            // onWebApplicationReady, so the page gets identical data both ways.
            JSONObject data = new JSONObject(mAppManager.appInfoParams(mContext));
            new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_GET_APP_INFO, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getAppsFlyerInfo(JsResult jsResult) {
        try {
            JSONObject data = new JSONObject(mAppManager.appFlyersInfoParams(mContext));
            new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadURL(JsResult jsResult) {
        // Like reloadApp, the session flag is cleared so the page loaded next counts as a new
        // session.
        mIsSessionStarted = false;
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_LOAD_URL, null);
    }

    @Override
    public void shareAction(JsResult jsResult) {
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_SHARE_ACTION, null);
    }

    @Override
    public void clearCache(JsResult jsResult) {
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_CLEAR_CACHE, null);
    }

    @Override
    public void vibrateAction(JsResult jsResult) {
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_VIBRATE_ACTION, null);
    }

    @Override
    public void onLeaveFullscreenAction(JsResult jsResult) {
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_ONLEAVEFULLSCREEN_ACTION, null);
    }

    @Override
    public void trackEvent(JsResult jsResult) {
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_TRACK_EVENT, null);
    }

    @Override
    public void trackFirebaseEvent(JsResult jsResult) {
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_TRACK_FIREBASE_EVENT, null);
    }

    /**
     * A missing frId key throws JSONException before any reply. An empty frId skips the AppsFlyer
     * customer id, but the page still gets an empty reply.
     */
    @Override
    public void setFrId(JsResult jsResult) throws JSONException {
        JSONObject data = new JSONObject(jsResult.getArgs());
        String frId = data.getString("frId");
        if (frId != null && !frId.isEmpty()) {
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(frId, mContext);
        }
        new WAUtilsService(mWebViewApp, mContext).execEvaluateJs(jsResult, -1, null);
    }

    @Override
    public void isDarkMode(JsResult jsResult) {
        try {
            JSONObject data = new JSONObject();
            WAUtilsService wUtilsService = new WAUtilsService(mWebViewApp, mContext);
            data.put("dark_mode", wUtilsService.isDarkMode());
            wUtilsService.execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply always reports review true once review() returns, whether or not a review prompt
     * actually appeared.
     */
    @Override
    public void review(JsResult jsResult) {
        try {
            JSONObject data = new JSONObject();
            WAUtilsService wUtilsService = new WAUtilsService(mWebViewApp, mContext);
            wUtilsService.review();
            data.put("review", true);
            wUtilsService.execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enablePullToRefresh(JsResult jsResult) {
        new WAPullToRefreshService(mContext, mWebViewApp, mSwipeRefreshLayout).execEvaluateJs(jsResult, Constants.KEY_ENABLE_PULL, null);
    }

    @Override
    public void disablePullToRefresh(JsResult jsResult) {
        new WAPullToRefreshService(mContext, mWebViewApp, mSwipeRefreshLayout).execEvaluateJs(jsResult, Constants.KEY_DISABLE_PULL, null);
    }

    @Override
    public void updatePositionPullToRefresh(JsResult jsResult) {
        new WAPullToRefreshService(mContext, mWebViewApp, mSwipeRefreshLayout).execEvaluateJs(jsResult, Constants.KEY_UPDATE_POSITION_PULL, null);
    }

    @Override
    public void hidePullToRefresh(JsResult jsResult) {
        new WAPullToRefreshService(mContext, mWebViewApp, mSwipeRefreshLayout).execEvaluateJs(jsResult, Constants.KEY_HIDE_PULL, null);
    }

    /**
     * The state comes straight from the SwipeRefreshLayout: true while its spinner is showing.
     */
    @Override
    public void isLoadingPullToRefresh(JsResult jsResult) {
        try {
            JSONObject data = new JSONObject();
            data.put("state", mSwipeRefreshLayout.isRefreshing());
            new WAPullToRefreshService(mContext, mWebViewApp, mSwipeRefreshLayout).execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the swipe gesture is enabled, which is false from initConfigWebView until
     * the page enables it.
     */
    @Override
    public void isEnabledPullToRefresh(JsResult jsResult) {
        try {
            JSONObject data = new JSONObject();
            data.put("state", mSwipeRefreshLayout.isEnabled());
            new WAPullToRefreshService(mContext, mWebViewApp, mSwipeRefreshLayout).execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showStatusBar(JsResult jsResult) {
        new WAStatusBarService(mContext, mWebViewApp).execEvaluateJs(jsResult, Constants.KEY_SHOW_STATUS_BAR, null);
    }

    @Override
    public void hideStatusBar(JsResult jsResult) {
        new WAStatusBarService(mContext, mWebViewApp).execEvaluateJs(jsResult, Constants.KEY_HIDE_STATUS_BAR, null);
    }

    @Override
    public void setStatusBarColor(JsResult jsResult) {
        new WAStatusBarService(mContext, mWebViewApp).execEvaluateJs(jsResult, Constants.KEY_SET_STATUS_BAR, null);
    }

    @Override
    public void getStatusBarVisibility(JsResult jsResult) {
        try {
            WAStatusBarService statusBarService = new WAStatusBarService(mContext, mWebViewApp);
            JSONObject data = new JSONObject();
            data.put("state", statusBarService.getStatusBarVisibility(mContext));
            statusBarService.execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The permission service is fetched through getInstance with the activity and WebView, as in
     * getPushNotificationPermissions.
     */
    @Override
    public void checkDevicePermissions(JsResult jsResult) {
        WAPermissionsService.getInstance(mContext, mWebViewApp).checkDevicePermissions(jsResult, mContext);
    }

    @Override
    public void askPushNotificationPermissions(JsResult jsResult) {
        WAPermissionsService.getInstance(mContext, mWebViewApp).askPushNotifPermission(jsResult, mContext);
    }

    @Override
    public void getDevicePermissions(JsResult jsResult) {
        WAPermissionsService.getInstance(mContext, mWebViewApp).getPermissions(jsResult);
    }

    /**
     * Keyboard calls share the WAKeyBoardService instance that onGlobalLayout also drives, so
     * open, close and state queries see the same tracked status.
     */
    @Override
    public void openKeyBoard(JsResult jsResult) {
        WAKeyBoardService.getInstance(mContext, mWebViewApp).execEvaluateJs(jsResult, Constants.KEY_OPEN_KEYBOARD, null);
    }

    @Override
    public void closeKeyBoard(JsResult jsResult) {
        WAKeyBoardService.getInstance(mContext, mWebViewApp).execEvaluateJs(jsResult, Constants.KEY_CLOSE_KEYBOARD, null);
    }

    @Override
    public void getStateKeyBoard(JsResult jsResult) {
        try {
            WAKeyBoardService wKeyboardService = WAKeyBoardService.getInstance(mContext, mWebViewApp);
            JSONObject data = new JSONObject();
            data.put("state", wKeyboardService.getStateKeyBoard());
            wKeyboardService.execEvaluateJs(jsResult, -1, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on the two notification-opened actions when the intent carries a url extra. Any
     * other intent is ignored without a reply.
     */
    public void onNotificationOpened(final Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (!(intent.getAction().equals("action_notification_opened") || intent.getAction().equals("ACTION_NOTIFICATION_OPENED_FOREGROUND"))) {
            return;
        }

        if (!(intent.hasExtra("url"))) {
            return;
        }

        runPushAction(intent);
    }

    private void runPushAction(Intent intent) {
        try {
            //handle the case when the user taps a push notification
            String pushUrl = intent.getStringExtra("url");
            // Same-domain URLs stay in the app: the page is told through
            // Wanapp.Plugins.popUrlFromScheme, then the WebView loads the URL. JSONObject.quote
            // escapes quotes and backslashes, so the URL cannot break out of the script string.
            String mainDomain = mAppManager.getDomainName(mAppManager.getWAUrl());
            if (!TextUtils.isEmpty(pushUrl) && mAppManager.getDomainName(pushUrl).equals(mainDomain)) {
                if (mWebViewApp != null) {
                    final String jsUrl = "Wanapp.Plugins.popUrlFromScheme(" + JSONObject.quote(pushUrl) + ",\"pushnotification\",true);";
                    mWebViewApp.evaluateJavascript(jsUrl, s -> Log.e("Passed", "evaluateJavascript :" + jsUrl));
                    mWebViewApp.loadUrl(pushUrl);
                }
            } else {
                // Other domains, and an empty or missing url, go to mAppManager.launchUrl instead
                // of the WebView.
                mAppManager.launchUrl(mContext, pushUrl);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void isRegistredNotification(JsResult jsResult) {
        // Registration state and token are answered by dedicated service methods. Subscribe and
        // unsubscribe go through execEvaluateJs with their Constants keys.
        new WAPushNotificationService(mWebViewApp, mContext).isRegistred(jsResult);
    }

    @Override
    public void subscribeNotification(JsResult jsResult) {
        new WAPushNotificationService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_SUBSCRIBE_PUSH, null);
    }

    @Override
    public void unsubscribeNotification(JsResult jsResult) {
        new WAPushNotificationService(mWebViewApp, mContext).execEvaluateJs(jsResult, Constants.KEY_UNSUBSCRIBE_PUSH, null);
    }

    @Override
    public void getTokenNotification(JsResult jsResult) {
        new WAPushNotificationService(mWebViewApp, mContext).getToken(jsResult);
    }

    @Override
    public void onGlobalLayout() {
        WAKeyBoardService.getInstance(mContext, mWebViewApp).handleKeyBoardStatus();
    }

    @Override
    public void saveCredentials(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).execEvaluateJs(jsResult, Constants.KEY_SAVE_CREDENTIALS, null);
    }

    @Override
    public void resetCredentials(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).execEvaluateJs(jsResult, Constants.KEY_REST_CREDENTIALS, null);
    }

    @Override
    public void getLoginCredentials(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).postLogin(jsResult);
    }

    /**
     * The authentication service's exceptions are not caught here. They pass to the bridge caller,
     * as they do from decrypt.
     */
    @Override
    public void encrypt(JsResult jsResult) throws Exception {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).encrypt(jsResult);
    }

    @Override
    public void decrypt(JsResult jsResult) throws Exception {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).decrypt(jsResult);
    }

    @Override
    public void isAuthenticationAvailable(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).isAvailable(jsResult);
    }

    @Override
    public void hasEnrolledFingerprints(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).postHasEnrolledFingerprints(jsResult);
    }

    @Override
    public void isHardwareFingerprintDetected(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).postHardwareDetected(jsResult);
    }

    /**
     * Fingerprint verification and cancellation go to the same WAuthenticationService instance
     * obtained through getInstance, so cancelFingerprint reaches the verification started here.
     */
    @Override
    public void verifyFingerprint(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).verifyFingerprint(jsResult);
    }

    @Override
    public void cancelFingerprint(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).cancelFingerprint(jsResult);
    }

    @Override
    public void isFaceID(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).isFaceID(jsResult);
    }

    @Override
    public void isIris(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).isIris(jsResult);
    }

    @Override
    public void isFingerPrint(JsResult jsResult) {
        WAuthenticationService.getInstance(mBaseActivity, mContext, mWebViewApp).isFingerPrint(jsResult);
    }

    /**
     * Each finished page calls onWebApplicationReady exactly once. The first page of a session
     * uses the session branch. In "ONLINE" mode the first page must be on the app domain, and a
     * page from another domain, or a URI error, falls to the !isNewSession call below.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.e("WAAPPLICATION", url);
        boolean isNewSession = false;
        if (!mIsSessionStarted) {
            mIsSessionStarted = true;
            if (mAppManager.getAppLauncherService().equals("ONLINE")) {
                try {
                    String mainDomain = mAppManager.getDomainName(mAppManager.getWAUrl());
                    String urlPageFinished = mAppManager.getDomainName(url);
                    if (urlPageFinished.equals(mainDomain)) {
                        isNewSession = true;
                        onWebApplicationReady();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                isNewSession = true;
                onWebApplicationReady();
            }
        }

        // A splash shown by the page is removed on the next finished load, even without
        // hideSplashView.
        if (isSplashShown) {
            isSplashShown = false;
            mContext.clearFullStack();
        }
        if (!isNewSession) {
            onWebApplicationReady();
        }

        // A successful load while connected proves the network is back, so any offline overlay is
        // removed.
        if (WANetworkService.isConnected(mBaseActivity)) {
            if (mAppManager.isOfflineActivityVisible()) {
                hideOffLineFragment();
            }
        }
    }

    public boolean isSplashShown() {
        return isSplashShown;
    }


    /**
     * Non-static inner class, so it reads and updates the controller's WebView, custom view and
     * upload callback fields directly.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view at a time: a second request is refused at once through its
            // own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            mWebViewApp.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        /**
         * The new callback replaces any pending one. Returning true at the end tells the WebView
         * that this code will call onReceiveValue. Where permissions are only requested, the
         * callback stays pending for onActivityResult or other code.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            if (mUploadCallback != null) {
                mUploadCallback = null;
            }
            mUploadCallback = filePathCallback;
            String[] permissions;
            String[] readImagepermission;
            // Android 13 and later checks camera plus READ_MEDIA_IMAGES. Older versions check
            // camera, write and read external storage. Reading images alone gates the whole flow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = handleImagePermission();
                readImagepermission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};

            } else {
                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                readImagepermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }

            // With read access: all permissions granted opens the chooser with the camera. If a
            // rationale is due for camera or write, a dialog offers settings or a chooser without
            // camera. Otherwise camera and write are requested.
            if (hasPermissions(mContext, readImagepermission)) {
                //Now check Camera permissions
                if (hasPermissions(mContext, permissions)) {
                    // if there is access, show action chooser
                    startActivityChooser(true, true);
                } else {
                    // check Camera permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.CAMERA) ||
                            // check Write External permission
                            ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // "Oui" opens the app settings and cancels this upload with null. "Non"
                        // opens the chooser without the camera. Cancelling the dialog also
                        // completes the upload with null.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("Seul l'accès à vos fichiers est autorisé. Voulez-vous autoriser l'accès à votre caméra afin de prendre en photo un document ?");
                        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", UAirship.getPackageName(), null));
                                mContext.startActivity(i);
                                mUploadCallback.onReceiveValue(null);
                                mUploadCallback = null;
                            }
                        });
                        builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityChooser(true, false);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mUploadCallback.onReceiveValue(null);
                                mUploadCallback = null;
                            }
                        });
                        builder.setCancelable(true);
                        builder.create().show();
                    } else {
                        // The permission result goes to the activity with this request code. The
                        // upload callback stays pending meanwhile.
                        ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.KEY_REQUEST_CODE_PERMISSION_CAMERA_WITH_STORAGE);
                    }
                }
            } else {
                //get Read files permissions
                boolean granted;

                // granted holds shouldShowRequestPermissionRationale, which is true when the user
                // has refused the read permission before but can still be asked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    granted = ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.READ_MEDIA_IMAGES);
                } else {
                    granted = ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                // Every button and cancel in this dialog completes the upload with null. "Ok" also
                // opens the app settings so the user can grant access there.
                if (granted) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("Vous devez autoriser l'accès à vos documents afin de continuer.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", UAirship.getPackageName(), null));
                            mContext.startActivity(i);
                            mUploadCallback.onReceiveValue(null);
                            mUploadCallback = null;
                        }
                    });
                    builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUploadCallback.onReceiveValue(null);
                            mUploadCallback = null;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mUploadCallback.onReceiveValue(null);
                            mUploadCallback = null;
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                } else {
                    // If the camera is already granted, only the read permission is requested.
                    // Otherwise the full permission set is requested.
                    if (hasPermissions(mContext, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(mContext, readImagepermission, Constants.KEY_REQUEST_CODE_PERMISSION_CAMERA_WITH_STORAGE);
                    } else {
                        ActivityCompat.requestPermissions(mContext, permissions, Constants.KEY_REQUEST_CODE_PERMISSION_CAMERA_WITH_STORAGE);
                    }
                }
            }
            return true;
        }

        /**
         * Protected so a subclass can change the Android 13+ permission set. onShowFileChooser
         * calls it only on those versions.
         */
        protected String[] handleImagePermission() {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        }

        /**
         * True only if every listed permission is granted. An empty list returns true.
         */
        private boolean hasPermissions(Context context, String... permissions) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }


        /**
         * Builds a chooser for any openable file. With canUseCamera and a resolvable camera app,
         * it adds a capture intent whose output is a new image file exposed through FileProvider.
         * The result returns with KEY_REQUEST_CHOOSER to onActivityResult.
         */
        public void startActivityChooser(boolean withPermissions, boolean canUseCamera) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (canUseCamera && takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                if (withPermissions) {
                    try {
                        photoFile = Constants.createImageFile(mContext);
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        Log.e("WAAPPLICATION", "Image file creation failed", ex);
                    }
                }
                // mCameraPhotoPath gets the "file:" prefix so Uri.parse in onActivityResult yields
                // a file URI for the same image. The camera writes through the content URI, whose
                // authority must match the declared FileProvider.
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    Uri value = FileProvider.getUriForFile(mContext, "fr.velbelor.sport.controllers.fileProvider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, value);
                } else {
                    // Without a photo file there is no capture target, so the camera entry is
                    // dropped and an empty initial-intents array is used.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            // Create the chooser Intent
            Intent intentChooser = new Intent(Intent.ACTION_CHOOSER);
            intentChooser.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            intentChooser.putExtra(Intent.EXTRA_TITLE, mContext.getString(R.string.file_chooser));
            if (canUseCamera) {
                if (takePictureIntent != null) {
                    intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                } else {
                    intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[0]);
                }
            }

            mContext.startActivityForResult(intentChooser, Constants.KEY_REQUEST_CHOOSER);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank 10×10 ARGB bitmap is used as the poster for video elements in place of the
            // WebView default.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing to undo if no custom view is showing. This check makes repeated hide calls
            // harmless.
            if (mCustomView == null) {
                return;
            }
            mWebViewApp.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();
            // Clearing the field lets the next onShowCustomView be accepted.
            mCustomView = null;
        }

    }

    public AppManager getAppManager() {
        return mAppManager;
    }

    /**
     * Any result reaching here completes a pending upload: URIs only for an OK chooser result,
     * null otherwise, which WebView treats as a cancelled choice. An OK chooser result with no
     * upload pending returns early.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == Constants.KEY_REQUEST_CHOOSER) {
                    if (mUploadCallback == null) {
                        return;
                    }
                    // Check that the response data is null or zero length
                    boolean noData = intent == null || intent.getDataString() == null;
                    // A camera capture writes to EXTRA_OUTPUT and returns no data URI. In that
                    // case the stored camera path is returned, as one file URI parsed from "file:"
                    // plus the path.
                    if (noData) {
                        if (mCameraPhotoPath != null) {
                            // If there is not data, then we may have taken a photo
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }

                    } else {
                        // A picked document returns its URI as the data string, and the page
                        // receives that single URI.
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            if (mUploadCallback != null) {
                mUploadCallback.onReceiveValue(results);
                mUploadCallback = null;
            }
        }
    }


}
