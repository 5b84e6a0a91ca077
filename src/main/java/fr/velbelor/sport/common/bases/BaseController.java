/*
 * Groups the operations a module controller exposes, each in its own nested interface so an
 * implementer picks only the contracts it serves. Nested interfaces are implicitly public and
 * static and are not inherited obligations: implementing BaseController itself requires only
 * onErrorBridge. The lifecycle relay takes no arguments, while every method of the other
 * interfaces takes a JsResult. BaseView ties a view to a controller type bounded by
 * BaseController.
 */
package fr.velbelor.sport.common.bases;

import fr.velbelor.sport.models.JsResult;

import org.json.JSONException;

/**
 * {@link BaseController} controller pour un module.
 */

public interface BaseController {

    /**
     * Lifecycle relay with no arguments, so an implementer must be called from the owning
     * component's own lifecycle callbacks.
     */
    interface ActivityCycleInterface{

        void resume();

        void onPause();

        void onDestroy();

    }

    interface AuthenticationInterface{

        void hasEnrolledFingerprints(JsResult jsResult);

        /**
         * encrypt and decrypt declare a bare Exception, so every caller must catch or rethrow
         * Exception.
         */
        void encrypt(JsResult jsResult) throws Exception;

        void decrypt(JsResult jsResult) throws Exception;

        void getLoginCredentials(JsResult jsResult);

        void resetCredentials(JsResult jsResult);

        void saveCredentials(JsResult jsResult);

        void isHardwareFingerprintDetected(JsResult jsResult);

        void isAuthenticationAvailable(JsResult jsResult);

        void isFaceID(JsResult jsResult);

        void isFingerPrint(JsResult jsResult);

        void isIris(JsResult jsResult);

        void verifyFingerprint(JsResult jsResult);

        void cancelFingerprint(JsResult jsResult);

    }

    interface NetworkInterface{

        void isNetWorkAvailable(JsResult jsResult);

        void getConnectionType(JsResult jsResult);

    }
    interface SplashInterface{

        void showSplashView(JsResult jsResult);

        void hideSplashView(JsResult jsResult);

    }
    interface UtilsInterface{
        void loadURL(JsResult jsResult);
        void shareAction(JsResult jsResult);
        void getAppInfo(JsResult jsResult);
        void getAppsFlyerInfo(JsResult jsResult);
        void trackEvent(JsResult jsResult);
        /**
         * rotateActivity and setFrId declare the checked JSONException, which callers must handle.
         */
        void rotateActivity(JsResult jsResult) throws JSONException;
        void clearCache(JsResult jsResult);
        void reloadApp(JsResult jsResult);
        void vibrateAction(JsResult jsResult);
        void trackFirebaseEvent(JsResult jsResult);
        void review(JsResult jsResult);
        void isDarkMode(JsResult jsResult);

        void setFrId(JsResult jsResult) throws JSONException;

        void onLeaveFullscreenAction(JsResult jsResult);
    }

    interface BrowserInterface{
        void openInBrowser(JsResult jsResult);
    }

    interface PullToRefreshInterface {

        void enablePullToRefresh(JsResult jsResult);

        void disablePullToRefresh(JsResult jsResult);

        void isEnabledPullToRefresh(JsResult jsResult);

        void hidePullToRefresh(JsResult jsResult);

        void isLoadingPullToRefresh(JsResult jsResult);

        void updatePositionPullToRefresh(JsResult jsResult);
    }

    interface StatusBarInterface {
        void setStatusBarColor(JsResult jsResult);

        void hideStatusBar(JsResult jsResult);

        void showStatusBar(JsResult jsResult);

        void getStatusBarVisibility(JsResult jsResult);
    }

    interface PermissionsInterface {

        void checkDevicePermissions(JsResult jsResult);

        void getDevicePermissions(JsResult jsResult);

        void getPushNotificationPermissions(JsResult jsResult);

        void askPushNotificationPermissions(JsResult jsResult);

    }

    interface KeyBoardInterface {
        void getStateKeyBoard(JsResult jsResult);

        void openKeyBoard(JsResult jsResult);

        void closeKeyBoard(JsResult jsResult);
    }

    interface NotificationInterface{

        void subscribeNotification(JsResult jsResult);

        void unsubscribeNotification(JsResult jsResult);

        void isRegistredNotification(JsResult jsResult);

        void getTokenNotification(JsResult jsResult);

    }

    /**
     * The only method BaseController itself declares, so any direct implementer must provide it.
     */
    void onErrorBridge(JsResult jsResult);

}
