/*
 * Answers web page requests about push notifications through JS callbacks and switches push on or
 * off through the UAirship push manager. execEvaluateJs first delivers the JSON to the JS success
 * callback, and only when that delivery reports a value does it apply actionId. Id 0 enables user
 * notifications and push and stores true under KEY_USER_NOTIFICATION in SecureStorage; id 1
 * disables both and stores false. Any other id, such as the -1 used by isRegistred and getToken,
 * only reports.
 */
package fr.velbelor.sport.services;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.urbanairship.UAirship;

import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.common.secure.SecureStorage;
import fr.velbelor.sport.managers.AppManager;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.JsResult;

import org.json.JSONException;
import org.json.JSONObject;

public class WAPushNotificationService {

    private static final String TAG = "WAAPPLICATION";
    private static final String SUCCESS_CALLBACK = "success";
    private static final String KEY_USER_NOTIFICATION = "KEY_USER_NOTIFICATION";
    private static final int ACCEPTED_NOTIFICATION = 0;
    private static final int REFUSED_NOTIFICATION = 1;

    private Context mContext;
    private WebView mWebView;

    public WAPushNotificationService(WebView webView, Context context) {
        this.mWebView = webView;
        this.mContext = context;
    }

    public void execEvaluateJs(JsResult jsResult, int actionId, JSONObject jsonObject){
        JsNativeManager jsNativeManager = new JsNativeManager(mWebView);
        jsNativeManager.asyncExecuteJS(jsResult.getCallbackId(), SUCCESS_CALLBACK, jsonObject, new BaseObserver<String>() {
            @Override
            public void onNext(String res) {
                execAction(actionId);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, throwable.getMessage());
            }
        });
    }

    private void execAction(int actionId){
        switch (actionId) {
            case ACCEPTED_NOTIFICATION:
                // Both the user-notification flag and push itself are switched, and the choice is
                // saved so it can be read back from SecureStorage.
                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                UAirship.shared().getPushManager().setPushEnabled(true);
                SecureStorage.getInstance(mContext).setBooleanValueToPref(KEY_USER_NOTIFICATION, true);
            break;
            case REFUSED_NOTIFICATION:
                UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
                UAirship.shared().getPushManager().setPushEnabled(false);
                SecureStorage.getInstance(mContext).setBooleanValueToPref(KEY_USER_NOTIFICATION, false);
                break;
        }
    }
    public void isRegistred(JsResult jsResult) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The state comes from AppManager, not from the UAirship push manager.
            jsonObject.put("state", AppManager.getInstance().isPushNotificationsEnabled());
            execEvaluateJs(jsResult, -1, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the UAirship channel id with the device model and incremental build number;
     * deviceToken is always an empty string. When the channel id is null or empty, nothing is
     * sent.
     */
    public void getToken(JsResult jsResult) {
        String channelId = UAirship.shared().getChannel().getId();
        if (!TextUtils.isEmpty(channelId)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceToken", "");
                jsonObject.put("channelId", channelId);
                jsonObject.put("deviceModel", Build.MODEL);
                jsonObject.put("deviceVersion", Build.VERSION.INCREMENTAL);
                execEvaluateJs(jsResult, -1, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
