/*
 * Handles a web-app request to open a link outside the app. It first answers the JavaScript
 * callback with "success" and no arguments. After the WebView has evaluated that answer, it reads
 * a "url" from the request's JSON arguments and starts an ACTION_VIEW intent for it.
 */
package fr.velbelor.sport.services;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.JsResult;

import org.json.JSONException;
import org.json.JSONObject;

public class WABrowserService {

    private Context mContext;
    private WebView mWebView;

    public WABrowserService(Context pContext, WebView webView) {
        mContext = pContext;
        mWebView = webView;
    }

    /**
     * The empty argument string makes the reply Wanapp.Plugins.call('<id>','success'). The browser
     * opens only from onNext, so it never opens if building the reply fails.
     */
    public void execEvaluateJs(JsResult pResult) {
        JsNativeManager jsNativeManager = new JsNativeManager(mWebView);
        jsNativeManager.asyncExecuteJS(pResult.getCallbackId(), "success", "", new BaseObserver<String>() {
            @Override
            public void onNext(String response) {
                openInBrowser(pResult);
            }

            @Override
            public void onError(Throwable pE) {
                Log.e("WAAPPLICATION",pE.getMessage());
            }
        });
    }

    private void openInBrowser(JsResult pResult){
        try {
            // The args must be a JSON object with a "url" key. If the key is missing or the JSON
            // is bad, a JSONException is logged and nothing opens.
            JSONObject jsonObject = new JSONObject(pResult.getArgs());
            String url = jsonObject.getString("url");

            // An empty URL is silently skipped.
            if(!TextUtils.isEmpty(url)){
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(url));
                mContext.startActivity(myIntent);
            }

        } catch (JSONException | ActivityNotFoundException e) {
            // ActivityNotFoundException is also logged here when no installed app can handle the
            // URL.
            Log.d("WAAPPLICATION", e.getLocalizedMessage());
        }
    }
}
