/*
 * Watches connectivity while its activity is in the foreground and leaves the offline screen once
 * a connection is back. resume registers the receiver and onPause unregisters it, so the two calls
 * must alternate, because unregistering a receiver that is not registered throws
 * IllegalArgumentException.
 */
package fr.velbelor.sport.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import fr.velbelor.sport.common.bases.BaseActivity;
import fr.velbelor.sport.common.bases.BaseController;
import fr.velbelor.sport.managers.AppManager;
import fr.velbelor.sport.services.WANetworkService;

public class WAOfflineViewController implements BaseController.ActivityCycleInterface {

    private Context mContext;
    private AppManager mAppManager;


    public WAOfflineViewController(Context context) {
        mContext = context;
        mAppManager = AppManager.getInstance();
    }

    public AppManager getAppManager() {
        return mAppManager;
    }


    @Override
    public void resume() {
        mContext.registerReceiver(CONNECTIVITY_RECEIVER, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {

        mContext.unregisterReceiver(CONNECTIVITY_RECEIVER);
    }

    @Override
    public void onDestroy() {

    }

    /*
     * Private & helper methods
     */

    private final BroadcastReceiver CONNECTIVITY_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On any connectivity broadcast that finds a connection, the offline flag in the
            // shared AppManager is cleared and the context, which must be a BaseActivity,
            // navigates to the main screen.
            if (WANetworkService.isConnected(mContext)) {
                mAppManager.setIsOfflineActivityVisible(false);
                ((BaseActivity) mContext).navigateToMainActivity();
            }
        }
    };

}
