/*
 * Sends results from native code back to the web app running in a WebView. Each call builds a
 * JavaScript call to Wanapp.Plugins.call with a callback id, an action and optional arguments. It
 * builds that string on an RxJava io thread, then evaluates it on the Android main thread, which
 * WebView requires. The evaluation result, or any error, is passed on to the caller's
 * BaseObserver.
 */
package fr.velbelor.sport.managers;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import fr.velbelor.sport.common.bases.BaseObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class JsNativeManager {

    private WebView mWebView;

    public JsNativeManager(WebView webView) {
        mWebView = webView;
    }

    /**
     * The observer's onNext gets the value that evaluateJavascript returns, not the script itself.
     * Callers use onNext as the signal that the web side has run the callback.
     */
    public void asyncExecuteJS(String pCallbackId, String pAction, JSONObject pArgs, BaseObserver<String> pBaseObservable) {
        Observable.fromCallable(() -> {
            return execJS(pCallbackId, pAction, pArgs) ;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((data) -> {
            Log.e("WAAPPLICATION", data);
            mWebView.evaluateJavascript(data, res -> pBaseObservable.onNext(res));
        },
        (error) -> {
            // Only errors raised while building the script reach here. Errors inside the evaluated
            // script do not.
            pBaseObservable.onError(error);
        });
    }

    /**
     * Same flow as the JSONObject overload, except that the arguments are placed in the script as
     * a raw string.
     */
    public void asyncExecuteJS(String pCallbackId, String pAction, String pArgs, BaseObserver<String> pBaseObservable) {
        Observable.fromCallable(() -> {
            return execJS(pCallbackId, pAction, pArgs) ;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((data) -> {
            Log.e("WAAPPLICATION", data);
            mWebView.evaluateJavascript(data, res -> pBaseObservable.onNext(res));
        },
        (error) -> {
            pBaseObservable.onError(error);
        });
    }

    /**
     * With callback id "7", action "success" and args {"state":true}, the result is
     * Wanapp.Plugins.call('7','success',{"state":true}). With null args it is
     * Wanapp.Plugins.call('7','success'). The id and action go inside single quotes without
     * escaping, so they must not contain a quote.
     */
    private String execJS(String pCallbackId, String pAction, JSONObject pArgs) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Wanapp.Plugins.call");
        stringBuilder.append("(");
        stringBuilder.append("'").append(pCallbackId).append("'");
        stringBuilder.append(",");
        stringBuilder.append("'").append(pAction);
        if(pArgs != null) {
            stringBuilder.append("'").append(",");
            stringBuilder.append(pArgs).append(")");
        } else {
            stringBuilder.append("'").append(")");
        }

        Log.i("execJS", stringBuilder.toString());

        return stringBuilder.toString();
    }

    private String execJS(String pCallbackId, String pAction, String pArgs) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Wanapp.Plugins.call");
        stringBuilder.append("(");
        stringBuilder.append("'").append(pCallbackId).append("'");
        stringBuilder.append(",");
        stringBuilder.append("'").append(pAction);
        // An empty string is treated like null, so passing "" produces a two-argument call with no
        // trailing comma.
        if(pArgs != null && !TextUtils.isEmpty(pArgs)) {
            stringBuilder.append("'").append(",");
            // The string is inserted as it stands, so it must already be a valid JavaScript
            // expression, such as a JSON literal.
            stringBuilder.append(pArgs).append(")");
        } else {
            stringBuilder.append("'").append(")");
        }

        Log.i("execJS", stringBuilder.toString());

        return stringBuilder.toString();
    }
}
