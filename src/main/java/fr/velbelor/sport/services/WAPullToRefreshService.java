/*
 * Lets the web page control the SwipeRefreshLayout around the WebView. execEvaluateJs first
 * delivers the JSON to the JS success callback, and only when that delivery reports a value does
 * it apply the action picked by actionId: enable, disable, hide the spinner or move it. Ids
 * outside 0 to 3 only send the callback.
 */
package fr.velbelor.sport.services;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.JsResult;

import org.json.JSONException;
import org.json.JSONObject;

public class WAPullToRefreshService {

    private static final String TAG = "WAAPPLICATION";
    private static final String SUCCESS_CALLBACK = "success";
    private static final int ENABLE_PULL_REFRESH = 0;
    private static final int DISABLE_PULL_REFRESH = 1;
    private static final int HIDE_PULL_REFRESH = 2;
    private static final int UPDATE_PULL_REFRESH = 3;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebView mWebView;
    private Context mContext;

    public WAPullToRefreshService(Context context, WebView webView, SwipeRefreshLayout swipeRefreshLayout) {
        this.mContext = context;
        this.mWebView = webView;
        this.mSwipeRefreshLayout = swipeRefreshLayout;
    }

    public void execEvaluateJs(JsResult jsResult, int actionId, JSONObject jsonObject){
        JsNativeManager jsNativeManager = new JsNativeManager(mWebView);
        jsNativeManager.asyncExecuteJS(jsResult.getCallbackId(), SUCCESS_CALLBACK, jsonObject, new BaseObserver<String>() {
            @Override
            public void onNext(String res) {
                execAction(actionId, jsResult);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, throwable.getMessage());
            }
        });
    }

    private void execAction(int actionId, JsResult jsResult){
        switch (actionId) {
            case ENABLE_PULL_REFRESH:
                enablePullToRefresh();
                break;
            case DISABLE_PULL_REFRESH:
                disablePullToRefresh();
                break;
            case HIDE_PULL_REFRESH:
                hidePullToRefresh();
                break;
            case UPDATE_PULL_REFRESH:
                updatePositionPullToRefresh(jsResult);
                break;
        }
    }

    private void enablePullToRefresh(){
        mSwipeRefreshLayout.setEnabled(true);
        // Enabling also stops any spinner still showing.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void disablePullToRefresh(){
        mSwipeRefreshLayout.setEnabled(false);
    }

    private void hidePullToRefresh(){
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Places the spinner from the page's offsetY, given in dp. The offset is converted to pixels
     * and KEY_PULL_PADDING_TOP is added to give the start; the end is twice the start, so a start
     * of 150 gives an end of 300.
     */
    private void updatePositionPullToRefresh(JsResult jsResult){
        int start;
        int end;
        try {
            JSONObject jsonObject = new JSONObject(jsResult.getArgs());
            // getInt keeps only the integer part of a decimal offset before it becomes a float.
            float offsetY = Float.parseFloat(String.valueOf(jsonObject.getInt("offsetY")));
            start = (int) Constants.convertDpToPixel(offsetY, mContext) + Constants.KEY_PULL_PADDING_TOP;
            end = start * 2 ;
        } catch (JSONException e) {
            e.printStackTrace();
            // Fixed pixel offsets are used when the args are missing, unparsable or lack offsetY.
            start = 200;
            end= 300;
        }
       // The true flag scales the spinner as it appears; it starts at start and comes to rest at
       // end.
       mSwipeRefreshLayout.setProgressViewOffset(true, start, end);
    }

}
