/*
 * Application-wide singleton that reads configuration strings from resources: the web app,
 * analytics, geo-IP and version-check URLs and the API keys. It also holds visibility flags for
 * the offline and geo-IP screens and builds JSON descriptions of the app for the web layer.
 * appInfoParams combines the OS release, root URL, WebView and package versions and the PLUGIN
 * table, while appFlyersInfoParams reports tracking identifiers. downloadAndUnzipContent hands a
 * zip download to DownloadFileManager, mirrors its progress on a ProgressDialog or a ProgressBar,
 * and unzips the result through DecompressUtils. getContext returns null until setContext has been
 * called.
 */
package fr.velbelor.sport.managers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.urbanairship.UAirship;

import fr.velbelor.sport.R;
import fr.velbelor.sport.application.WAApplication;
import fr.velbelor.sport.common.utils.DecompressUtils;
import fr.velbelor.sport.models.Plugins;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppManager {


    // Fields
    public static final boolean isPushNotificationsPackaged = true;

    /**
     * Source-retention marker placed on getAppLauncherService; it is dropped at compile time and
     * has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface ServiceName {
    }

    /**
     * Each URL getter reads its string resource through WAApplication.getAppResources() on every
     * call, so nothing is cached here.
     */
    public String getWAUrl() {
        return WAApplication.getAppResources().getString(R.string.appUrl);
    }

    public String getAnalyticUrl() {
        return WAApplication.getAppResources().getString(R.string.analyticsUrl);
    }

    /**
     * The context is stored on the shared singleton, so getContext returns whatever the last
     * caller set, to every user.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public String getIpGeolocUrl() {
        return WAApplication.getAppResources().getString(R.string.geoipUrl);
    }

    /**
     * Each ApiKeyType maps to one string resource; the empty-string start value is returned only
     * if no case matches.
     */
    public String getApiKey(ApiKeyType keyType) {
        String apiKey = "";
        switch (keyType) {
            case geoip:
                apiKey = WAApplication.getAppResources().getString(R.string.geoipApiKey);
                break;
            case sts:
                apiKey = WAApplication.getAppResources().getString(R.string.stsApiKey);
                break;
            default:
                break;
        }
        return apiKey;
    }

    public static enum ApiKeyType {
        geoip,
        sts
    }
    
    /**
     * Fixed identifier and version pairs reported to the web layer; getPluginList emits all nine
     * in declaration order.
     */
    private enum PLUGIN {
        FINGERPRINT("fingerprint", "2.1.0"),
        REMEMBERME("rememberme", "2.0.0"),
        UTILS("utils", "6.0.0"),
        BROWSER("browser", "1.0.0"),
        STATUSBAR("statusbar", "1.0.0"),
        SPLASHSCREEN("splashscreen", "1.0.0"),
        PERMISSIONS("permissions", "2.0.0"),
        PULLTOREFRESH("pulltorefresh", "1.0.0"),
        PUSHNOTIFICATION("pushnotification", "1.0.0");

        private String identifier;
        private String version;

        PLUGIN(String id, String version) {
            this.identifier = id;
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * Computed once, when AppManager is first loaded, by appending a fixed suffix to the
     * pref_shared_int resource.
     */
    public static final String KEY_SHARE_PREFERENCE_NAME = WAApplication.getAppResources().getString(R.string.pref_shared_int) + "PreferencesFile";
    // Activities URL constant
    public static final String KEY_EMBEDDED_WEB_APP_PATH = "file:///android_asset/www/velbelor/index.html";

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static AppManager mAppManager;
    private Context context;

    // Use service
    private String mAppLauncherService = "ONLINE";
    /**
     * Both flags start false in the constructor and change only through their setters; the offline
     * controller clears the offline flag when connectivity returns.
     */
    private boolean isOfflineActivityVisible, isGeoIPActivityVisible;


    /*
     * Singleton
     */

    /**
     * Create a new instance of AppManager
     */
    public AppManager() {
        this.isOfflineActivityVisible = false;
        this.isGeoIPActivityVisible = false;
    }

    /**
     * Get the singleton of AppManager
     *
     * @return instance of AppManager
     */
    public static AppManager getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (mAppManager == null) {
            mAppManager = new AppManager();
        }
        return mAppManager;
    }

    /**
     * Entry point for loading the web app
     *
     * @return the url for the web app
     */
    private String readWebPageFromStorage() {
        // A readable directory at this fixed storage path takes precedence over the bundled assets
        // and is loaded with an extra debug query parameter. Otherwise the embedded asset index is
        // used.
        File file = new File("/sdcard/velbelor/velbelor");
        if (file.exists() && file.canRead()) {
            return "file://" + file.getAbsolutePath() + "/index.html?w_debug=console";
        } else {
            Log.w("readWebPageFromStorage", "assets not found in storage, EMBEDDED_SERVICE fallback will apply");
            return KEY_EMBEDDED_WEB_APP_PATH;
        }
    }

    /**
     * Get the url from check version api per environment
     *
     * @return the url from check version api per environment
     */
    public String getBaseUrlCheckVersion() {
        return WAApplication.getAppResources().getString(R.string.apiVersion);
    }

    /**
     * Help method for creating a domain/host name from on origin
     *
     * @param origin as the origin to analyze
     * @return domain/host name parsed from origin
     * @throws URISyntaxException
     */
    public String getDomainName(String origin) throws URISyntaxException {
        URI uri = new URI(origin);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Get the current service to use for get the web app
     *
     * @return the current service to use for get the web app
     */
    @ServiceName
    public String getAppLauncherService() {
        return mAppLauncherService;
    }


    public String appInfoParams(Context context) {
        Map<String, Object> paramsMap = new HashMap<>();
        String packageInfo = getPackageInfo(context);
        String webviewVersionInfo = getWebViewVersionInfo(context);
        List<Plugins> plugins = getPluginList();

        // HashMap gives no fixed key order, so consumers of this JSON must look keys up by name.
        paramsMap.put("apiVersion", Build.VERSION.RELEASE);
        paramsMap.put("rootUrl", AppManager.getInstance().getWAUrl());
        paramsMap.put("webviewVersion", webviewVersionInfo);
        paramsMap.put("packageVersion", packageInfo);
        // The plugin list serializes as an array of Plugins objects built from the PLUGIN enum.
        paramsMap.put("plugins", plugins);

        return new Gson().toJson(paramsMap);
    }

    public String appFlyersInfoParams(Context context) {

        Map<String, Object> appsFlyerInfo = new HashMap<>();

        try {

            // Any exception in this block, whether from the AppsFlyer UID or the advertising-ID
            // lookup, makes the method return an empty JSON object {} instead.
            String appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String advertisingId = adInfo.getId();

            appsFlyerInfo.put("appsflyerId", appsflyerId);
            appsFlyerInfo.put("advertiseId", advertisingId);

            return new Gson().toJson(appsFlyerInfo);

        } catch (Exception ex) {
            return new Gson().toJson(new HashMap<String, Object>());
        }
    }

    private List<Plugins> getPluginList() {

        List<Plugins> plugins = new ArrayList<>();

        for (PLUGIN plugin : PLUGIN.values()) {
            Plugins pluginInfo = new Plugins();
            pluginInfo.setId(plugin.identifier);
            pluginInfo.setVersion(plugin.version);
            plugins.add(pluginInfo);
        }

        return plugins;
    }


    public String getPackageInfo(Context context) {

        String version = "";
        try {
            // Flag 0 requests basic package info; if the package is not found, version stays the
            // empty string.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("WAAPPLICATION", "Cannot get application version: " + e.getLocalizedMessage());
        }
        return version;
    }

    private String getWebViewVersionInfo(Context context) {

        PackageManager pm = context.getPackageManager();
        // Looks up the Android System WebView package by this exact name; where that package is
        // absent, the version stays empty.
        String pkg = "com.google.android.webview";
        String version = "";
        try {
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("WAAPPLICATION", "Android System WebView is not found");
        }

        return version;
    }

    public boolean isOfflineActivityVisible() {
        return this.isOfflineActivityVisible;
    }

    public void setIsOfflineActivityVisible(boolean isVisible) {
        this.isOfflineActivityVisible = isVisible;
    }

    public boolean isGeoIPActivityVisible() {
        return this.isGeoIPActivityVisible;
    }

    public void setGeoIPActivityVisible(boolean isVisible) {
        this.isGeoIPActivityVisible = isVisible;
    }


    public void launchUrl(Activity activity, String url) {
        // A null or finishing activity and an empty URL are ignored without any feedback.
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(url)) {
            return;
        }
        Uri webpage = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, webpage);
        // The browser intent is started only if resolveActivity finds a handler, so a URL that no
        // installed app can open does nothing.
        if (launchBrowser.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(launchBrowser);
        }
    }


    public boolean isAppInForeground(Context context) {

        boolean isOnForeground;
        // Before Lollipop, the package of the top running task is compared case-insensitively with
        // this app's package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(1);
            isOnForeground = services.get(0).topActivity.getPackageName().toLowerCase().equals(context.getPackageName().toLowerCase());
        } else {
            // From Lollipop on, the importance of this process is read, and FOREGROUND or VISIBLE
            // means the app counts as foreground.
            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcessInfo);
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                isOnForeground = true;
            } else {
                // Otherwise the result is whether the keyguard restricts input, so a locked screen
                // also counts as foreground.
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
                isOnForeground = keyguardManager.inKeyguardRestrictedInputMode();
            }
        }
        return isOnForeground;
    }


    public boolean isPushNotificationsEnabled() {
        return UAirship.shared().getPushManager().getUserNotificationsEnabled();
    }


    /**
     * Helper method to get the user agent from the web view
     *
     * @return the user agent
     */
    public String getUserAgent(Context context, WebView webView) {
        String appName = context.getString(R.string.app_name) + " ";
        // Example: app_name X on a device whose screen_type is phone gives X Mobile/3.3.81
        // followed by the WebView's default agent; any other screen_type gives Tablet instead of
        // Mobile.
        appName += context.getString(R.string.screen_type).equals("phone") ? "Mobile" : "Tablet";
        appName += "/3.3.81";
        String newUserAgent = appName + " " + webView.getSettings().getUserAgentString();
        Log.i("newUserAgent", newUserAgent);
        return newUserAgent;
    }


    public void downloadAndUnzipContent(Activity activity, String baseUrl, DecompressUtils.IDecompress decompress, String fileName, final ProgressDialog progressDialog, ProgressBar progressBar, boolean isLoading) {
        String outputFileToCopy = new File(activity.getCacheDir(), fileName).getPath();
        String downloadUrl = baseUrl + fileName;

        DownloadFileManager downloadFileManager = new DownloadFileManager();
        // DownloadFileManager reports progress from its IO thread but calls downloadDone and
        // onError on the main thread.
        downloadFileManager.runDownloadZipFile(downloadUrl, outputFileToCopy, new DownloadFileManager.IPostDownload() {
            @Override
            public void onProgressValue(int progress) {
                // Progress arrives on the download thread, so the widget updates are posted to the
                // UI thread.
                activity.runOnUiThread(() -> {
                    // isLoading selects the widget: only progressDialog is touched when it is true
                    // and only progressBar when it is false, so the unused one may be null.
                    if (isLoading) {
                        // At 100 percent the dialog returns to indeterminate mode, hides its
                        // number and percent text, and shows the install message for the unzip
                        // step that follows.
                        if (progress >= 100) {
                            progressDialog.setIndeterminate(true);
                            progressDialog.setProgressNumberFormat(null);
                            progressDialog.setProgressPercentFormat(null);
                            progressDialog.setMessage(activity.getString(R.string.txt_install_update));
                        } else {
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgress(progress);
                        }
                    } else {
                        progressBar.setProgress(progress);
                        if (progress >= 100) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void downloadDone(File file) {
                // Unzipping starts from the main-thread callback and is handed the caller's
                // IDecompress listener.
                DecompressUtils decompressUtils = new DecompressUtils(file);
                decompressUtils.unzip(decompress);
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                // On failure the progress bar is hidden, the dialog is left for the caller to
                // handle, and the error is forwarded to the decompress listener.
                if (!isLoading) {
                    progressBar.setVisibility(View.GONE);
                }
                decompress.onError(throwable);
            }
        });

    }
}
