/*
 * Implements the activity lifecycle interface with an empty constructor and empty resume, onPause
 * and onDestroy hooks.
 */
package fr.velbelor.sport.controllers;

import fr.velbelor.sport.common.bases.BaseController;

public class WASplashViewController implements BaseController.ActivityCycleInterface {

    public WASplashViewController() {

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
