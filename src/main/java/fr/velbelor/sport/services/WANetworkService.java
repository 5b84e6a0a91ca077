/*
 * Answers web-app network queries: the connection type, or whether the device is connected.
 * execEvaluateJs chooses the query from the request action, puts the answer in a JSON object, and
 * sends it back as a "success" callback through JsNativeManager.
 */
package fr.velbelor.sport.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.JsResult;

import org.json.JSONException;
import org.json.JSONObject;

public class WANetworkService {

    private Context mContext;
    private WebView mWebView;

    public WANetworkService(Context pContext, WebView webView) {
        mContext = pContext;
        mWebView = webView;
    }

    /**
     * Returns true only when the active network is Wi-Fi, mobile, Bluetooth or Ethernet and is
     * connected or connecting. A null context or no active network gives false.
     */
    public static boolean isConnected(Context pContext) {
        if (pContext == null) return false;

        ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && (((ni.getType() == ConnectivityManager.TYPE_WIFI)
                    || (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                    || (ni.getType() == ConnectivityManager.TYPE_BLUETOOTH)
                    || (ni.getType() == ConnectivityManager.TYPE_ETHERNET)
            ) && ni.isConnectedOrConnecting());
        }

        return false;
    }

    /**
     * Returns "NONE" when there is no context, no active network, or a network type outside the
     * four listed, such as a VPN.
     */
    private String getConnectionType() {
        if (mContext == null) return "NONE";

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                switch (ni.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return "WIFI";
                    case ConnectivityManager.TYPE_MOBILE:
                        return "CELLULAR";
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        return "BLUETOOTH";
                    case ConnectivityManager.TYPE_ETHERNET:
                        return "ETHERNET";
                }
            }
        }

        return "NONE";
    }

    public void execEvaluateJs(JsResult pResult) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // An unknown action still sends "success", with an empty JSON object {} as its argument.
        switch (pResult.getAction()) {
            case "getConnectionType":
                // The web app receives {"type":"WIFI"}, for example.
                jsonObject.put("type", getConnectionType());
                break;
            case "isConnected":
                // The web app receives {"state":true} or {"state":false}.
                jsonObject.put("state", isConnected(mContext));
                break;
        }

        JsNativeManager jsNativeManager = new JsNativeManager(mWebView);
        jsNativeManager.asyncExecuteJS(pResult.getCallbackId(), "success", jsonObject, new BaseObserver<String>() {
            @Override
            public void onNext(String response) {
                // Only logs what the WebView returned. No native action follows this reply.
                Log.e("WAAPPLICATION", response);
            }

            @Override
            public void onError(Throwable pE) {
                Log.e("WAAPPLICATION", pE.getMessage());
            }
        });
    }
}
