/*
 * Runs the page's utility actions against the WebView and the context. execEvaluateJs answers the
 * callback through JsNativeManager, and when that succeeds it hands the action number to
 * execAction, which parses the raw args JSON as each action needs. Sharing an image may first go
 * through WAPermissionsService, and the image is then written to the cache before the chooser
 * opens. The tracking actions forward events to AppsFlyer and AppflyerManager, or to Firebase
 * Analytics through FirebaseAnalyticsEventEnum. isDarkMode and review stand apart and are called
 * directly.
 */
package fr.velbelor.sport.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.managers.AppflyerManager;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.FirebaseAnalyticsEventEnum;
import fr.velbelor.sport.models.JsResult;
import fr.velbelor.sport.views.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's utils plugin, then runs the action (numbers as in Constants.KEY_*): 0 reload,
 * 2 load URL, 3 share, 4 clear cache, 5 vibrate, 6 leave full screen, 7 track event, 8 track
 * Firebase event. Any other number only answers.
 */
public class WAUtilsService {

    private static final String TAG = "WAAPPLICATION";

    private final WebView mWebView;
    private final Context mContext;

    public WAUtilsService(WebView webView, Context context) {
        this.mWebView = webView;
        this.mContext = context;
    }

    public void execEvaluateJs(JsResult jsResult, int action, JSONObject data) {
        new JsNativeManager(mWebView).asyncExecuteJS(jsResult.getCallbackId(), Constants.KEY_SUCCESS, data, new BaseObserver<String>() {
            @Override
            public void onNext(String response) {
                try {
                    execAction(action, jsResult);
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "utils action " + action + " failed", e);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, throwable.getMessage());
            }
        });
    }

    private void execAction(int action, JsResult jsResult) throws JSONException, IOException {
        switch (action) {
            case Constants.KEY_RELOAD_APP:
                mWebView.reload();
                break;
            case Constants.KEY_LOAD_URL:
                // A missing url key throws JSONException, which is caught in execEvaluateJs, and
                // nothing is loaded.
                mWebView.loadUrl(new JSONObject(jsResult.getArgs()).getString(Constants.KEY_URL));
                break;
            case Constants.KEY_SHARE_ACTION:
                share(jsResult);
                break;
            case Constants.KEY_CLEAR_CACHE:
                mWebView.clearCache(true);
                break;
            case Constants.KEY_VIBRATE_ACTION:
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Both branches vibrate for 500 ms; from Android O the one-shot effect with
                    // default amplitude is used instead of the plain duration call.
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
                break;
            case Constants.KEY_ONLEAVEFULLSCREEN_ACTION:
                // Leaving full screen is handed to the WebView's chrome client, which hides the
                // custom view it showed.
                mWebView.getWebChromeClient().onHideCustomView();
                break;
            case Constants.KEY_TRACK_EVENT:
                JSONObject event = new JSONObject(jsResult.getArgs());
                // eventName is required (JSONException otherwise), while a missing eventValue
                // gives null. The same name is both the AppsFlyer event name and the only key of
                // its value map, so {eventName:"signup", eventValue:3} logs "signup" with
                // {signup=3}.
                String eventName = event.getString("eventName");
                Object eventValue = event.opt("eventValue");
                AppsFlyerLib.getInstance().logEvent(mContext, eventName, Collections.singletonMap(eventName, eventValue));
                // AppflyerManager gets the same name and value after the SDK call.
                AppflyerManager.getInstance().runSendDataToServer(mContext, eventName, eventValue);
                break;
            case Constants.KEY_TRACK_FIREBASE_EVENT:
                trackFirebaseEvent(new JSONObject(jsResult.getArgs()));
                break;
            default:
                break;
        }
    }

    private void trackFirebaseEvent(JSONObject event) throws JSONException {
        FirebaseAnalyticsEventEnum firebaseEvent;
        try {
            // The name must match an enum constant exactly; an unknown name is logged and the
            // event dropped, with no exception reaching the caller.
            firebaseEvent = FirebaseAnalyticsEventEnum.valueOf(event.getString("eventName"));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unknown Firebase event: " + event.getString("eventName"));
            return;
        }
        Bundle bundle = new Bundle();
        // eventValue is optional; when it is present, each of its keys is copied into the bundle
        // as a string value.
        JSONObject values = event.optJSONObject("eventValue");
        if (values != null) {
            for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, values.getString(key));
            }
        }
        // The event is logged under the Firebase name that the enum constant maps to, not under
        // the name the page sent.
        FirebaseAnalytics.getInstance(mContext).logEvent(firebaseEvent.getFirebaseEvent(), bundle);
    }

    /**
     * Shares text and URL, or an image given as base64 or as a data URL. An image is written to the
     * cache and shared through the FileProvider, once the storage (below SDK 33) or gallery (from
     * 33) permission is granted; a grant later re-runs the share.
     */
    private void share(JsResult jsResult) throws JSONException, IOException {
        String args = jsResult.getArgs();
        JSONObject data = new JSONObject(args);
        Intent intent = new Intent(Intent.ACTION_SEND);
        String text = data.optString("text");
        // Presence is checked by searching the raw args text for the constant; the url then
        // follows the text after one space, or stands alone when the text is empty, so text "Go"
        // and url "u" give "Go u".
        if (args.contains(Constants.KEY_SHARE_URL)) {
            text = TextUtils.isEmpty(text) ? data.getString("url") : text + " " + data.getString("url");
        }
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The text type is set first and is replaced by the image type only when an image is
        // attached below.
        intent.setType(Constants.KEY_MIME_TYPE_TEXT);

        String image = null;
        // Base64 takes precedence when both keys appear; for a data URL only what follows the
        // first comma is kept, so "data:image/png;base64,xyz" yields "xyz".
        if (args.contains(Constants.KEY_SHARE_BASE_64)) {
            image = data.getString("imageBase64");
        } else if (args.contains(Constants.KEY_SHARE_IMG_URL)) {
            image = data.getString("imageDataURL");
            image = image.substring(image.indexOf(',') + 1);
        }
        if (image != null) {
            WAPermissionsService permissionsService = WAPermissionsService.getInstance((MainActivity) mContext, mWebView);
            // The mContext casts require it to be MainActivity here. When the check reports no
            // grant, the method returns without writing the file or opening the chooser.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? permissionsService.handleImagePermission((MainActivity) mContext, jsResult)
                    : permissionsService.checkDevicePermissions(jsResult);
            if (!granted) {
                return;
            }
            // Every image goes to the same cache file name, so each share overwrites the one
            // before.
            File file = new File(mContext.getCacheDir(), Constants.KEY_NAME_FILE_BITMAP);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(image, Base64.DEFAULT));
            }
            // The authority passed must match that of the app's declared FileProvider, or
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(mContext, Constants.FILE_PROVIDER_PACKAGE, file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(Constants.KEY_MIME_TYPE_IMAGE);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A chooser with no title lets the user pick the target app each time, even when a default
        // exists.
        mContext.startActivity(Intent.createChooser(intent, null));
    }

    public boolean isDarkMode() {
        // Only the night bits of uiMode are compared, so both UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED give false.
        int nightMode = mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Opens the app's page in the store, where the user can leave a review.
     */
    public void review() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
        // NEW_TASK lets the intent start even when the stored context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
