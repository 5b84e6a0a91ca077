/*
 * Shows or hides the soft keyboard when the web app asks, and tells the web app when the keyboard
 * appears or disappears. A request first answers the JavaScript callback through JsNativeManager,
 * then runs the open or close action on the main thread. handleKeyBoardStatus works separately: it
 * compares the window's visible frame with the root view height and runs the show or hide scripts
 * from string resources. Both paths update isKeyBoardOpened, which getStateKeyBoard reports.
 */
package fr.velbelor.sport.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import fr.velbelor.sport.R;
import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.JsResult;
import fr.velbelor.sport.views.activities.MainActivity;

import org.json.JSONObject;

/**
 * This service is resposible of opening or closing native keyboard
 */
public class WAKeyBoardService {

    private MainActivity mContext;
    private WebView mWebView;
    private boolean isKeyBoardOpened =false; // allowed hold keyboard's current state
    /**
     * Shared instance, tied to one activity at a time.
     */
    private static WAKeyBoardService mWaKeyboardService = null;
    /**
     * Tracks the state detected from the layout, so each show or hide notice is sent once per
     * change rather than on every call.
     */
    private boolean isOpenKeyboard = false;

    public WAKeyBoardService(MainActivity pContext, WebView webView){
        mContext = pContext;
        mWebView = webView;
    }

    public static WAKeyBoardService getInstance(MainActivity pContext, WebView webView){
        // Only the activity is compared. A call with the same activity but a different WebView
        // keeps the old WebView.
        if(mWaKeyboardService == null || mWaKeyboardService.mContext != pContext){
            mWaKeyboardService = new WAKeyBoardService(pContext, webView);
        }
        return mWaKeyboardService;
    }

    public void execEvaluateJs(JsResult pJsResult, int action, JSONObject pJsonObject){
        JsNativeManager jsNativeManager = new JsNativeManager(mWebView);
        /*
         * the JavaScript callback is run first; once the WebView has evaluated it,
         * the requested keyboard action is executed */
        jsNativeManager.asyncExecuteJS(pJsResult.getCallbackId(), "success", pJsonObject, new BaseObserver<String>() {
            @Override
            public void onNext(String response) {
                execAction(action);
            }

            @Override
            public void onError(Throwable pE) {
                Log.e("WAAPPLICATION",pE.getMessage());
            }
        });
    }

    /**
     * Actions other than the two keyboard constants are ignored, though the JavaScript callback
     * has already been answered.
     */
    private void execAction(int pAction){
        switch(pAction){
            case Constants.KEY_OPEN_KEYBOARD:
                openKeyboard(mContext);
                break;
            case Constants.KEY_CLOSE_KEYBOARD:
                closeKeyboard(mContext);
                break;
            default:
                break;
        }
    }

    /**
     * Hiding the native keyboard
     */
    private void closeKeyboard(Activity activity){
        if(activity == null) return;
        try {
            // The flag is cleared before hiding is tried, so it reads closed even if the hide call
            // throws.
            isKeyBoardOpened = false;
            InputMethodManager  imm  = (InputMethodManager )activity .getSystemService(Context.INPUT_METHOD_SERVICE);
            View rootView = activity.getWindow().getDecorView();
            // Uses the window token of the decor view's root, so no focused input view is needed
            // to hide the keyboard.
            View focusedView = rootView.getRootView();
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }catch(Exception pE){
            pE.printStackTrace();
        }
    }

    /**
     * Showing the native keyboard
     */
    private void openKeyboard(Activity activity){
        // The early return matters: toggleSoftInput would hide an open keyboard, so a second open
        // request must do nothing.
        if(activity == null || isKeyBoardOpened) return;
        try {
            isKeyBoardOpened = true;
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }catch(Exception pE){
            pE.printStackTrace();
        }
    }

    public String getStateKeyBoard(){
        if(isKeyBoardOpened) return "opened";
        else return "closed";
    }

    /**
     * Detects whether the keyboard was shown or hidden and notifies the web app
     */
    public void handleKeyBoardStatus(){
        int heightDiff;
        Rect r = new Rect();
        // r.bottom is the lowest visible pixel of the window, which moves up when the keyboard
        // covers part of the screen.
        mWebView.getWindowVisibleDisplayFrame(r);

        heightDiff = mWebView.getRootView().getHeight() - r.bottom;
        // a navigation bar also takes height; only a keyboard takes more than 15% of the screen
        int keyboardMinHeight = mWebView.getRootView().getHeight() * 15 / 100;

        // With a root height of 2000, the threshold is 300. A visible bottom of 1200 gives a
        // difference of 800, which sends didshow once. A later bottom of 1900 gives 100, which
        // sends didhide and resets both flags.
        if(heightDiff > keyboardMinHeight && !isOpenKeyboard){
            isOpenKeyboard= true;
            isKeyBoardOpened = true;
            mWebView.evaluateJavascript(mContext.getString(R.string.key_keyboard_didshow),result -> {
                Log.e("isKeyBoardOpened", ""+isOpenKeyboard);
            });

        }else if(isOpenKeyboard && heightDiff <= keyboardMinHeight){
            isOpenKeyboard = false;
            isKeyBoardOpened = false;
            mWebView.evaluateJavascript(mContext.getString(R.string.key_keyboard_didhide), result -> {
                Log.e("isKeyBoardOpened", ""+isOpenKeyboard);
            });
        }
    }
}
