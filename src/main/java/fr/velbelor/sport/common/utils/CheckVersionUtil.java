package fr.velbelor.sport.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import fr.velbelor.sport.R;
import fr.velbelor.sport.managers.AppManager;
import fr.velbelor.sport.models.CheckVersion;
import fr.velbelor.sport.services.WANetworkService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class CheckVersionUtil {

    private Context mContext;

    public CheckVersionUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * <p>
     * method fetchVersionData
     * call service to get JSON version data
     *
     * @param iGetCheckVersion : callback if the request is ok or error
     */
    public void fetchVersionData(final IGetVersion iGetCheckVersion) {
        // The request runs on the io scheduler and the callback on the main thread. Any parser
        // exception, including a network failure, reaches iGetCheckVersion.onError.
        Observable.create(emitter -> {
            try {
                JsonParser jsonParser = new JsonParser();
                JSONObject jsonObject = jsonParser.getJSONFromUrl(AppManager.getInstance().getBaseUrlCheckVersion());
                emitter.onNext(jsonObject);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe((value) -> {
                    if (value != null) {
                        Gson gson = new Gson();
                        // Gson maps the JSON fields onto CheckVersion, so the remote keys must
                        // match its field names.
                        CheckVersion checkVersion = gson.fromJson(((JSONObject) value).toString(), CheckVersion.class);
                        iGetCheckVersion.onNext(checkVersion);
                    }
                }, error -> iGetCheckVersion.onError(error));

    }

    /**
     * <p>
     * method interface to get callback of the version data request
     */
    public interface IGetVersion {
        void onNext(CheckVersion checkVersion);

        void onError(Throwable error);
    }

    /**
     * <p>
     * method checkVersion
     * get current version of the application and call api to get remote version to check if we have to update
     */
    public void checkVersion(final IGetVersion iGetCheckVersion) {

        try {
            String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(AppManager.KEY_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String checkedVersion = sharedPreferences.getString(Constants.CHECK_VERSION_CHECKED, null);

            // This branch runs when no version was stored or the stored one differs from the
            // installed one, ignoring case. Clearing the three keys gives a new install a fresh
            // popup count and no waiting interval.
            if (!(checkedVersion != null && checkedVersion.equalsIgnoreCase(version))) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.remove(Constants.CHECK_VERSION_NB_POPUP);
                editor.remove(Constants.CHECK_VERSION_DATE_LAST_POPUP);
                editor.remove(Constants.CHECK_VERSION_CHECKED);
                editor.apply();
            }

            fetchVersionData(iGetCheckVersion);

        } catch (PackageManager.NameNotFoundException e) {
            // On this path no request is made, so neither callback of iGetCheckVersion is ever
            // called.
            Log.e(getClass().getName(), "cannot get application version: " + e.getLocalizedMessage()
            );
        }
    }

    /**
     * @param currentVersion , current package version
     * @param comparedVersion , remote version
     * @param msg , message to show
     * @param storeUrl , url to store the new version
     * @param onDismiss , when user dismiss popup
     * */
    private boolean compareVersion(String currentVersion, String comparedVersion, String msg, final String storeUrl, DialogInterface.OnClickListener onDismiss) {

        // The comparison returns -1 when the installed version is older than the remote one, e.g.
        // current "1.2.0" against remote "1.3.0". Only that case shows the optional popup.
        int compareResult = VersionHelper.compare(currentVersion, comparedVersion);
        boolean updateRequired = false;

        // if new version is available
        if (compareResult == -1) {
            // show error with option to update or nothing
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(AppManager.KEY_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int nbPopup = sharedPreferences.getInt(Constants.CHECK_VERSION_NB_POPUP, 0);
            // The popup is limited to CHECK_VERSION_NB (3) showings per installed version. Counts
            // 0, 1 and 2 show it, and count 3 stops it. checkVersion clears the counter once the
            // installed version differs from CHECK_VERSION_CHECKED.
            if (nbPopup < Constants.CHECK_VERSION_NB) {

                updateRequired = true;

                // update share preference
                editor.putInt(Constants.CHECK_VERSION_NB_POPUP, nbPopup + 1);
                // getUrlForUpdate reads this timestamp to hold the next popup back for
                // CHECK_VERSION_INTERVAL.
                editor.putLong(Constants.CHECK_VERSION_DATE_LAST_POPUP, System.currentTimeMillis());
                // Stores the version the counter belongs to, so checkVersion keeps the count for
                // this version and resets it after an upgrade.
                editor.putString(Constants.CHECK_VERSION_CHECKED, currentVersion);
                editor.apply();

                // show the popup
                DialogUtil.showErrorAlert(mContext,
                        msg,
                        R.string.close,
                        R.string.update,
                        onDismiss,
                        (dialog, which) -> {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData((Uri.parse(storeUrl)));
                            mContext.startActivity(browserIntent);

                        });
            }

        }

        return updateRequired;
    }

    /**
     * <p>
     * method displayUpdateRequiredAlert,
     * Display alert if update is mandatory
     * On click on button OK go to update list store
     * */
    private void displayUpdateRequiredAlert() {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(AppManager.KEY_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String message = sharedPreferences.getString(Constants.CHECK_VERSION_UPDATE_REQUIRED_MESSAGE, null);
        String urlStore = sharedPreferences.getString(Constants.CHECK_VERSION_UPDATE_URL, null);

        // Both buttons finish the Activity when mContext is one. Otherwise the dialog closes and
        // the app keeps running.
        DialogUtil.showErrorAlert(mContext,
                message,
                R.string.close,
                R.string.update,
                (dialog, which) -> {
                    // close application
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).finish();
                    }
                },
                (dialog, which) -> {
                    // The store URL opens through ACTION_VIEW, so any app that handles the URL may
                    // take it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData((Uri.parse(urlStore)));
                    mContext.startActivity(browserIntent);

                    // close application
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).finish();
                    }
                });

    }

    /**
     * @param checkVersion,     remote version data
     * @param onClickListener,  OK listener , when the user click on update button when update is not mandatory
     *
     *                          <p>
     *                          method getUrlForUpdate
     *                          check version data respond & call update is needed
     */
    public boolean getUrlForUpdate(CheckVersion checkVersion, DialogInterface.OnClickListener onClickListener) {
        // skip if the minimum OS version in remote is greater than the current OS
        if (VersionHelper.compare(checkVersion.getOsmin(), Build.VERSION.RELEASE) == 1) {
            return false;
        } else {

            // check if we already displayed the popup
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(AppManager.KEY_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            long lastPopupDate = sharedPreferences.getLong(Constants.CHECK_VERSION_DATE_LAST_POPUP, 0);
            long currentDate = System.currentTimeMillis();
            long deltaDates = currentDate - lastPopupDate;
            // The popup is skipped only when both hold: less than a day has passed since the last
            // one, and the device is connected. Offline, the check goes on regardless of the
            // interval. With no stored date the default 0 makes the gap the whole epoch, so the
            // first check always goes on.
            if (deltaDates < Constants.CHECK_VERSION_INTERVAL && WANetworkService.isConnected(mContext)) {
                return false;
            } else {
                // show the popup update

                String currentVersion = AppManager.getInstance().getPackageInfo(mContext);

                boolean updateRequired = false;

                // check if the update is mandatory
                if (!TextUtils.isEmpty(checkVersion.getUpdateurl())) {
                    final String storeUrl = checkVersion.getUpdateurl();
                    // The mandatory check runs first and the optional one after it, so both alerts
                    // can be shown in the same pass.
                    updateRequired = checkVmin(checkVersion, currentVersion, sharedPreferences, storeUrl, updateRequired);

                    // check if a newer optional version is available
                    updateRequired = checkVersion(checkVersion, currentVersion, storeUrl, onClickListener, updateRequired);

                }

                return updateRequired;

            }
        }
    }

    private boolean checkVersion(CheckVersion checkVersion, String currentVersion, final String storeUrl, DialogInterface.OnClickListener onClickListener, boolean updateRequired) {
        if (checkVersion.getV() != null && !TextUtils.isEmpty(checkVersion.getV())) {
            // popup message is mandatory
            if (checkVersion.getM() == null || TextUtils.isEmpty(checkVersion.getM())) {
                return updateRequired;
            }

            // a mandatory update found by checkVmin stays required
            updateRequired |= compareVersion(currentVersion, checkVersion.getV(), checkVersion.getM(), storeUrl, onClickListener);
        }
        return updateRequired;
    }

    private boolean checkVmin(CheckVersion checkVersion, String currentVersion, SharedPreferences sharedPreferences, String storeUrl, boolean updateRequired) {
        if (checkVersion.getVmin() != null && !TextUtils.isEmpty(checkVersion.getVmin())) {
            // popup message is mandatory
            if (checkVersion.getMmin() == null || TextUtils.isEmpty(checkVersion.getMmin())) {
                return false;
            }

            // test if we have provided value for  mmin AND vmin
            String minApiVersion = checkVersion.getVmin();
            // Applies only when the installed version is older than vmin.
            if (!TextUtils.isEmpty(minApiVersion) && VersionHelper.compare(currentVersion, minApiVersion) == -1) {
                String message = checkVersion.getMmin();

                // update required
                updateRequired = true;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(Constants.CHECK_VERSION_UPDATE_REQUIRED_MESSAGE, message);
                // The key carries the version, e.g. CHECK_VERSION_UPDATE_REQUIRED plus "1.2.0", so
                // the flag belongs to one installed version only.
                editor.putBoolean(Constants.CHECK_VERSION_UPDATE_REQUIRED + currentVersion, true);
                editor.putString(Constants.CHECK_VERSION_UPDATE_URL, storeUrl);
                // These values are written before displayUpdateRequiredAlert, which reads the
                // message and store URL back from these keys instead of taking them as parameters.
                editor.commit();

                displayUpdateRequiredAlert();
            }
        }
        return updateRequired;
    }
}
