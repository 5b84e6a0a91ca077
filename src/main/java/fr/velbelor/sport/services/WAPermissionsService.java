/*
 * Bridges permission requests from web content in a WebView to Android's runtime permission system
 * and sends the answers back as JS callbacks. One shared instance, re-pointed at the current
 * activity and WebView by getInstance, keeps the pending JsResult and the parsed CheckPermission
 * in fields. A request is started by checkDevicePermissions, getPermissions,
 * askPushNotifPermission or handleImagePermission and finished later, when the activity forwards
 * the system's callback to onRequestPermissionsResult, which dispatches on the request code. Ids
 * sent by JS are turned into manifest permission names by getPermissionName. Results go back
 * either as a PostPermission JSON list of "granted", "denied" or "" entries or as a
 * notification_permission flag. The class also builds the chooser that offers camera capture and
 * file picking.
 */
package fr.velbelor.sport.services;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.urbanairship.UAirship;

import fr.velbelor.sport.R;
import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.common.utils.DialogUtil;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.CheckPermission;
import fr.velbelor.sport.models.CheckVersion;
import fr.velbelor.sport.models.JsResult;
import fr.velbelor.sport.models.PostPermission;
import fr.velbelor.sport.views.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WAPermissionsService {

    private static final String TAG = "WAAPPLICATION";
    private static final String SUCCESS_CALLBACK = "success";
    /**
     * Request codes tell onRequestPermissionsResult which flow a forwarded result belongs to, so
     * they must stay distinct. FILE_CHOOSER_RESULT_CODE is handled there as a permission request
     * code, while FILECHOOSER_RESULTCODE is the activity-result code used when
     * startActivityChooser launches the chooser.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 29;
    private static final int PERMISSIONS_REQUEST_CODE = 445;
    private static final int PERMISSION_REQUEST_STORAGE = 448;
    private static final int FILECHOOSER_RESULTCODE = 449;
    private static final int REQUEST_PERMISSION_GALLERY = 500;
    private static final int PERMISSIONS_REQUEST_POST_NOTIFICATION = 501;

    /**
     * Held in a static field, so it outlives any single call and keeps the last MainActivity and
     * WebView passed to getInstance.
     */
    private static WAPermissionsService mWaPermissionsService = null;
    private MainActivity mContext;
    private WebView mWebView;
    private Gson mGsonParser = new Gson();
    /**
     * JS request waiting for an answer. Each entry point overwrites it, and
     * onRequestPermissionsResult, permissionStorage and postPermissionJs read it later, so a reply
     * goes to whichever request was stored last.
     */
    private JsResult mJsResult;
    private CheckVersion mCheckVersion;
    /**
     * Ids parsed from the last checkDevicePermissions or getPermissions call. The
     * PERMISSIONS_REQUEST_CODE branch reads it to list results in the order JS asked for them.
     */
    private CheckPermission mCheckPermission;
    private boolean isLoading = false;

    private WAPermissionsService(MainActivity context, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
    }

    /**
     * The first call makes the service; every later call points it at the given activity and
     * WebView, so a recreated activity is served while a pending request keeps its state.
     */
    public static WAPermissionsService getInstance(MainActivity context, WebView webView) {
        if (mWaPermissionsService == null) {
            mWaPermissionsService = new WAPermissionsService(context, webView);
        }
        mWaPermissionsService.mContext = context;
        mWaPermissionsService.mWebView = webView;
        return mWaPermissionsService;
    }

    /**
     * Maps an id sent by JS to its manifest permission; for example "CAMERA" gives
     * Manifest.permission.CAMERA. Any id not listed yields an empty string: checkDevicePermissions
     * then skips it, and getPermissions and the PERMISSIONS_REQUEST_CODE branch report it as "".
     */
    private static String getPermissionName(String permissionId) {
        switch (permissionId) {
            case "CONTACTS_READ":
                return Manifest.permission.READ_CONTACTS;
            case "CONTACTS_WRITE":
                return Manifest.permission.WRITE_CONTACTS;
            case "CONTACTS_GET_ACCOUNTS":
                return Manifest.permission.GET_ACCOUNTS;
            case "MICROPHONE":
                return Manifest.permission.RECORD_AUDIO;
            case "CALENDAR_READ":
                return Manifest.permission.READ_CALENDAR;
            case "CALENDAR_WRITE":
                return Manifest.permission.WRITE_CALENDAR;
            case "LOCATION_PRECISE_ACCESS":
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case "LOCATION_APPROXIMATE_ACCESS":
                return Manifest.permission.ACCESS_COARSE_LOCATION;
            case "CAMERA":
                return Manifest.permission.CAMERA;
            case "STORAGE_READ":
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            case "STORAGE_READ_NEW":
                return Manifest.permission.READ_MEDIA_IMAGES;
            case "STORAGE_WRITE":
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case "SMS_READ":
                return Manifest.permission.READ_SMS;
            case "SMS_SEND":
                return Manifest.permission.SEND_SMS;
            case "SMS_RECEIVE":
                return Manifest.permission.RECEIVE_SMS;
            case "PHONE_CALL":
                return Manifest.permission.CALL_PHONE;
            case "PHONE_CALL_ANWSER":
                return Manifest.permission.ANSWER_PHONE_CALLS;
            case "PHONE_CALL_PROCESS_OUTGOING":
                return Manifest.permission.PROCESS_OUTGOING_CALLS;
            case "PHONE_READ_NUMBERS":
                return Manifest.permission.READ_PHONE_NUMBERS;
            case "PHONE_READ_STATE":
                return Manifest.permission.READ_PHONE_STATE;
            default:
                return "";
        }
    }

    /**
     * Parses the requested ids, drops unknown ones and asks the system for all the rest in one
     * prompt under PERMISSIONS_REQUEST_CODE. The answer arrives later through
     * onRequestPermissionsResult, not here. With a null or empty list no prompt is made and
     * nothing is sent to JS, and any parse failure is only printed.
     */
    public void checkDevicePermissions(JsResult jsResult, Activity activity) {
        mJsResult = jsResult;
        try {
            List<String> permissions = new ArrayList<>();
            mCheckPermission = mGsonParser.fromJson(jsResult.getArgs(), CheckPermission.class);
            if (mCheckPermission.getPermissions() != null && mCheckPermission.getPermissions().size() > 0) {
                for (int i = 0; i < mCheckPermission.getPermissions().size(); i++) {
                    String permission = getPermissionName(mCheckPermission.getPermissions().get(i));
                    if (!TextUtils.isEmpty(permission)) {
                        permissions.add(permission);
                    }
                }
                // Activity.requestPermissions exists only from Android 6.0 (M); before that,
                // permissions are granted at install time, so no prompt is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSIONS_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Storage-only check that returns true at once unless WRITE_EXTERNAL_STORAGE is denied. When
     * it is denied, the method returns false and either shows a dialog leading to settings or
     * prompts for write and read storage under PERMISSION_REQUEST_STORAGE. If both are granted,
     * permissionStorage then runs the share action for the stored request.
     */
    public boolean checkDevicePermissions(JsResult jsResult) {
        mJsResult = jsResult;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //Check if the user already denied is access request, in that case show the settings
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Vous devez autoriser l'accès à votre stockage afin de continuer.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //goto settings.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens the app-details settings page for the package name reported by
                        // UAirship, where the user can switch the permission on by hand.
                        Uri uri = Uri.fromParts("package", UAirship.getPackageName(), null);
                        intent.setData(uri);
                        mContext.startActivity(intent);

                    }
                });
                // Cancelling only dismisses the dialog; nothing is posted to JS.
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            } else {
                //Request user for permission.
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_STORAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Reports the current state without prompting. Each requested id, in order, gets "granted" or
     * "denied" from checkSelfPermission, or "" when the id is unknown or the manifest does not
     * declare it. For example, ["CAMERA","FOO"] with the camera declared and granted posts
     * ["granted",""]. With a null or empty list nothing is posted.
     */
    public void getPermissions(JsResult jsResult) {
        mJsResult = jsResult;
        List<String> permissionsResults = new ArrayList<>();
        mCheckPermission = mGsonParser.fromJson(jsResult.getArgs(), CheckPermission.class);
        if (mCheckPermission.getPermissions() != null && mCheckPermission.getPermissions().size() > 0) {
            for (int i = 0; i < mCheckPermission.getPermissions().size(); i++) {
                String permission = getPermissionName(mCheckPermission.getPermissions().get(i));
                // The manifest check keeps an undeclared permission, which checkSelfPermission
                // would report as denied, apart from a real refusal.
                if (hasPermission(permission)) {
                    if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsResults.add("denied");
                    } else {
                        permissionsResults.add("granted");
                    }
                } else {
                    permissionsResults.add("");
                }
            }
            postPermissionJs(permissionsResults);
        }
    }

    public boolean getPushNotifPermission() {
        return mContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * fromLogin, which is true when missing or unreadable, picks the path. If the permission is
     * already granted, or fromLogin is false, the app's notification settings screen opens, and
     * the main controller is flagged and given the JsResult so it can answer when the user
     * returns. Otherwise a yes/no dialog is shown when a rationale is due, or the system prompt is
     * raised under PERMISSIONS_REQUEST_POST_NOTIFICATION and answered in
     * onRequestPermissionsResult.
     */
    public void askPushNotifPermission(JsResult jsResult, Activity activity) {
        mJsResult = jsResult;
        int permissionCheckNotifications = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
        Boolean fromLogin;
        try {
            // new JSONObject throws JSONException on unparsable args, and getBoolean throws it on
            // a missing or non-boolean key; both cases fall back to true.
            fromLogin = new JSONObject(jsResult.getArgs()).getBoolean("fromLogin");
        } catch (JSONException e) {
            fromLogin = true;
        }
        if (permissionCheckNotifications != PackageManager.PERMISSION_GRANTED) {
            if (fromLogin) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("Voulez-vous autoriser les notifications ?");
                    builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            // This literal is the value of Settings.EXTRA_APP_PACKAGE, which names
                            // the app whose notification settings open.
                            intent.putExtra("android.provider.extra.APP_PACKAGE", UAirship.getPackageName());
                            mContext.getWAMainViewController().setFromNotificationSettings(true);
                            mContext.getWAMainViewController().setJsResult(jsResult);
                            mContext.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "No" answers JS at once with notification_permission false, sent
                            // with action id -1 to the stored mJsResult rather than the captured
                            // jsResult.
                            WAUtilsService utilsService = new WAUtilsService(mWebView, mContext);
                            JSONObject object = new JSONObject();
                            try {
                                object.put("notification_permission", false);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            utilsService.execEvaluateJs(mJsResult, -1, object);
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                } else {
                    // Answered through onRequestPermissionsResult, whose
                    // PERMISSIONS_REQUEST_POST_NOTIFICATION branch sends the flag.
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            PERMISSIONS_REQUEST_POST_NOTIFICATION);
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("android.provider.extra.APP_PACKAGE", UAirship.getPackageName());
                mContext.getWAMainViewController().setFromNotificationSettings(true);
                mContext.getWAMainViewController().setJsResult(jsResult);
                mContext.startActivity(intent);
            }


        } else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("android.provider.extra.APP_PACKAGE", UAirship.getPackageName());
            mContext.getWAMainViewController().setFromNotificationSettings(true);
            mContext.getWAMainViewController().setJsResult(jsResult);
            mContext.startActivity(intent);
        }
    }

    /**
     * Counts the granted entries and runs the share action only when all of them are granted and
     * there is at least one. For example, {GRANTED, DENIED} counts 1 of 2, so nothing happens and
     * JS gets no reply. It is reached from both the storage and the gallery request codes.
     */
    public void permissionStorage(int[] grantResults) {
        if (grantResults.length > 0) {
            int i = 0;
            for (int j = 0; j < grantResults.length; j++) {
                if (grantResults[j] == PackageManager.PERMISSION_GRANTED) {
                    i++;
                }
            }
            if (grantResults.length == i) {
                mContext.getWAMainViewController().shareAction(mJsResult);
            }
        }
    }

    /**
     * Same pattern as the storage check, but for READ_MEDIA_IMAGES under
     * REQUEST_PERMISSION_GALLERY. It returns true only when the permission is already granted. A
     * later grant is routed through permissionStorage, so it also triggers the share action.
     */
    protected Boolean handleImagePermission(Activity activity, JsResult jsResult) {
        mJsResult = jsResult;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            //Check if the user already denied is access request, in that case show the settings
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Vous devez autoriser l'accès à vos fichiers afin de continuer.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //goto settings.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", UAirship.getPackageName(), null);
                        intent.setData(uri);
                        mContext.startActivity(intent);

                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            } else {
                //Request user for permission.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_PERMISSION_GALLERY);
            }
            return false;
        }
        return true;
    }

    /**
     * The activity must forward the system's arguments here unchanged. Codes not listed below are
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            //Permission for storage
            case FILE_CHOOSER_RESULT_CODE:
                String[] imagePermission;
                // READ_MEDIA_IMAGES is the image permission from Android 13 (TIRAMISU) on;
                // READ_EXTERNAL_STORAGE is used on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    imagePermission = new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES
                    };
                } else {
                    imagePermission = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };
                }
                // Reads the live permission state instead of grantResults. Camera capture is
                // offered only when every permission in this request is held now.
                if (grantResults.length > 0 && hasPermissions(mContext, imagePermission)) {
                    startActivityChooser(true, hasPermissions(mContext, permissions));
                } else {
                    // On refusal the controller's upload callback is answered with null and then
                    // cleared.
                    mContext.getWAMainViewController().getUploadCallback().onReceiveValue(null);
                    mContext.getWAMainViewController().setUploadCallback(null);
                }
                break;
            // Rebuilds the results in the order JS asked. For each requested id, the branch looks
            // up its manifest name among the returned permissions and records granted or denied;
            // an id with no match gets "". For example, a request for ["CAMERA","XYZ"] that comes
            // back with [CAMERA] and [GRANTED] posts ["granted",""]. An interrupted request
            // returns empty arrays, so every id then reports "".
            case PERMISSIONS_REQUEST_CODE:
                List<String> permissionsResults = new ArrayList<>();
                List<String> permissionsLabel = mCheckPermission.getPermissions();
                for (int i = 0; i < permissionsLabel.size(); i++) {
                    boolean notFound = true;
                    for (int j = 0; j < permissions.length; j++) {
                        if (permissions[j].equals(getPermissionName(permissionsLabel.get(i)))) {
                            switch (grantResults[j]) {
                                case PackageManager.PERMISSION_DENIED:
                                    permissionsResults.add("denied");
                                    break;
                                case PackageManager.PERMISSION_GRANTED:
                                    permissionsResults.add("granted");
                                    break;
                            }
                            notFound = false;
                        }
                    }
                    if (notFound) {
                        permissionsResults.add("");
                    }
                }
                postPermissionJs(permissionsResults);
                break;
            case PERMISSION_REQUEST_STORAGE:
            case REQUEST_PERMISSION_GALLERY:
                permissionStorage(grantResults);
                break;
            case PERMISSIONS_REQUEST_POST_NOTIFICATION:
                try{
                    WAUtilsService utilsService = new WAUtilsService(mWebView, mContext);
                    JSONObject object = new JSONObject();
                    // An empty result, a dismissed prompt, is reported as not granted
                    object.put("notification_permission", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    utilsService.execEvaluateJs(mJsResult, -1, object);

                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Returns false at the first permission not granted; an empty list yields true.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a system chooser over any openable file type, and can put a camera capture entry
     * ahead of the file-picking apps. A temp image file is created only when captureEnabled, a
     * camera app resolves and withPermissions is true. Its path is then stored on the main
     * controller as "file:" plus the absolute path, and the camera writes to it through a
     * FileProvider content URI. The picked result returns to the activity under
     * FILECHOOSER_RESULTCODE.
     */
    public void startActivityChooser(boolean withPermissions, boolean captureEnabled) {
        // capture image config
        File file = null;
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureEnabled) {
            if (captureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                if (withPermissions) {
                    try {
                        file = Constants.createImageFile(mContext);
                        // This reads the controller's stored path before setCameraPhotoPath replaces it below.
                        captureIntent.putExtra("PhotoPath", mContext.getWAMainViewController().getCameraPhotoPath());
                    } catch (IOException e) {
                        Log.e(TAG, "Image file creation failed", e);
                    }
                }
                if (file != null) {
                    mContext.getWAMainViewController().setCameraPhotoPath("file:" + file.getAbsolutePath());
                    // The authority must match the FileProvider declared in the manifest;
                    // otherwise getUriForFile throws IllegalArgumentException.
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext,
                            "fr.velbelor.sport.controllers.fileProvider",
                            file));
                } else {
                    // Without a file there is nowhere for the photo to go, so the capture entry is
                    // dropped and the chooser gets an empty initial list.
                    captureIntent = null;
                }
            }
        }

        // file chooser config
        Intent fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileSelectionIntent.setType("*/*");


        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, mContext.getString(R.string.file_chooser));
        if (captureEnabled) {
            // The capture intent, if still set, is listed before the file-picking apps.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (captureIntent != null) ? new Intent[]{captureIntent} : new Intent[]{});
        }

        mContext.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    /**
     * Sends the result string to the JS success callback. It does nothing when jsResult is null or
     * has no callback id, and the response value is ignored.
     */
    private void execEvaluateJs(JsResult jsResult, String res) {
        if (jsResult != null && !TextUtils.isEmpty(jsResult.getCallbackId())) {
            JsNativeManager jsNativeManager = new JsNativeManager(mWebView);
            jsNativeManager.asyncExecuteJS(jsResult.getCallbackId(), SUCCESS_CALLBACK, res, new BaseObserver<String>() {
                @Override
                public void onNext(String response) {
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, throwable.getMessage());
                }
            });
        }
    }

    /**
     * Tells whether the app's own manifest requests this permission, read through PackageManager
     * with GET_PERMISSIONS. An empty name never matches, and any lookup failure yields false.
     */
    public boolean hasPermission(String permission) {
        try {
            PackageInfo requestedPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (requestedPackageInfo.requestedPermissions != null) {
                for (String mPermission : requestedPackageInfo.requestedPermissions) {
                    if (mPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    /*
     * Post permission results to JS
     * */
    private void postPermissionJs(List<String> permissionsResults) {
        // The list keeps one entry per requested id, in request order, so JS can match answers by
        // position.
        PostPermission postPermission = new PostPermission();
        postPermission.setPermissions(permissionsResults);
        execEvaluateJs(mJsResult, new Gson().toJson(postPermission));
    }

    /*
     * Show alert popup
     * */
    public void goToSettings(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }
        DialogUtil.showErrorAlert(activity,
                activity.getString(R.string.txt_popup_permis),
                activity.getString(R.string.txt_msg_permis),
                R.string.later,
                R.string.settings,
                (dialog, which) -> dialog.dismiss(),
                (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                });
    }

    public boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(mContext,  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void setCheckVersion(CheckVersion checkVersion) {
        this.mCheckVersion = checkVersion;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

}
