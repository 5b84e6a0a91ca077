/*
 * Carries out the page's status bar actions. execEvaluateJs first sends the success answer with
 * the given data to the page's callback through JsNativeManager, and only when that call reports
 * back does execAction change the activity's window. Visibility is the window's FLAG_FULLSCREEN
 * bit, which getStatusBarVisibility also reads to report a hidden or visible state.
 */
package fr.velbelor.sport.services;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.JsResult;
import fr.velbelor.sport.views.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's status bar plugin, then runs the action: 0 show, 1 hide, 2 colour from
 * bgColor with dark or light icons from tintColor. Any other number only answers.
 */
public class WAStatusBarService {

    private static final String TAG = "WAAPPLICATION";

    private final MainActivity mActivity;
    private final WebView mWebView;

    public WAStatusBarService(MainActivity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
    }

    public void execEvaluateJs(JsResult jsResult, int action, JSONObject data) {
        new JsNativeManager(mWebView).asyncExecuteJS(jsResult.getCallbackId(), Constants.KEY_SUCCESS, data, new BaseObserver<String>() {
            @Override
            public void onNext(String response) {
                // The action runs only from onNext, so when answering the page fails, onError just
                // logs and the window stays as it was.
                execAction(action, jsResult);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, throwable.getMessage());
            }
        });
    }

    private void execAction(int action, JsResult jsResult) {
        Window window = mActivity.getWindow();
        switch (action) {
            case Constants.KEY_SHOW_STATUS_BAR:
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Constants.KEY_HIDE_STATUS_BAR:
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Constants.KEY_SET_STATUS_BAR:
                try {
                    // The colour data is parsed again from the raw args. A missing bgColor throws
                    // JSONException, and a colour string that Color.parseColor rejects throws
                    // IllegalArgumentException; either one lands in the catch before the icon
                    // flags are touched.
                    JSONObject data = new JSONObject(jsResult.getArgs());
                    window.setStatusBarColor(Color.parseColor(data.getString(Constants.KEY_BG_COLOR)));
                    View decorView = window.getDecorView();
                    int flags = decorView.getSystemUiVisibility();
                    // Dark tint sets the light-status-bar flag, which draws dark icons, and light
                    // tint clears it; any other or missing tintColor (optString gives "") leaves
                    // the flags unchanged.
                    if (Constants.KEY_TINT_DARK.equals(data.optString(Constants.KEY_TINT_COLOR))) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else if (Constants.KEY_TINT_LIGHT.equals(data.optString(Constants.KEY_TINT_COLOR))) {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }
                    decorView.setSystemUiVisibility(flags);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "status bar colour not set", e);
                }
                break;
            default:
                break;
        }
    }

    public String getStatusBarVisibility(Context context) {
        // The context is cast to MainActivity, so callers must pass that activity; the test reads
        // the same FLAG_FULLSCREEN bit that the show and hide actions clear and set.
        boolean hidden = (((MainActivity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        return hidden ? Constants.KEY_STATE_HIDDEN : Constants.KEY_STATE_VISIBLE;
    }
}
