/*
 * Lifecycle controller that keeps its creating context and the shared AppManager singleton,
 * exposed through getAppManager. Its resume, onPause and onDestroy hooks take no action.
 */
package fr.velbelor.sport.controllers;

import android.content.Context;

import fr.velbelor.sport.common.bases.BaseController;
import fr.velbelor.sport.managers.AppManager;

public class WAGeoIPViewController implements BaseController.ActivityCycleInterface {

    private Context mContext;
    private AppManager mAppManager;


    public WAGeoIPViewController(Context context) {
        mContext = context;
        mAppManager = AppManager.getInstance();
    }

    public AppManager getAppManager() {
        return mAppManager;
    }

    @Override
    public void resume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
