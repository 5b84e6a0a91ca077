package fr.velbelor.sport.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import fr.velbelor.sport.common.bases.BaseController;
import fr.velbelor.sport.models.JsResult;

import java.lang.reflect.Method;

/**
 * The object the page calls as "Android": Android.exec(action, callbackId, argsJson). The action
 * names a bridge method of the controller (one of BaseController's interfaces), which then runs on
 * the main thread; "isConnected" is the network plugin's name for isNetWorkAvailable. An unknown
 * action, or a call that fails, goes to the controller's onErrorBridge.
 */
public class WAJsBridge {

    private final BaseController mController;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public WAJsBridge(BaseController controller) {
        this.mController = controller;
    }

    @JavascriptInterface
    public void exec(String action, String callbackId, String args) {
        JsResult jsResult = new JsResult(action, callbackId, args);
        mMainHandler.post(() -> {
            try {
                findBridgeMethod("isConnected".equals(action) ? "isNetWorkAvailable" : action).invoke(mController, jsResult);
            } catch (Exception e) {
                Log.e("WAAPPLICATION", "bridge call failed: " + action, e);
                mController.onErrorBridge(jsResult);
            }
        });
    }

    private static Method findBridgeMethod(String name) throws NoSuchMethodException {
        for (Class<?> pluginInterface : BaseController.class.getDeclaredClasses()) {
            try {
                return pluginInterface.getMethod(name, JsResult.class);
            } catch (NoSuchMethodException ignored) {
                // not this plugin's
            }
        }
        throw new NoSuchMethodException(name);
    }
}
