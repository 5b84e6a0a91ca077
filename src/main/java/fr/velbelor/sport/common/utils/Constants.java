/*
 * Gathers the shared keys, action codes, request codes and preference names used across the app,
 * plus three static helpers: one converts density-independent pixels to pixels, one rescales a
 * bitmap and recycles the source, and one creates a uniquely named JPEG file in the app's pictures
 * folder. The check-version entries are the preference keys and limits read and written by
 * CheckVersionUtil, and ROOT_LOCATION with ROOT_NAME give the extraction folder used by
 * DecompressUtils.
 */
package fr.velbelor.sport.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Constants {

    /**
     * Several values here repeat under different names, such as "granted" for both
     * KEY_PERMISSION_GRANTED and KEY_GRANTED, so a value alone does not tell which constant
     * produced it.
     */
    public static final String KEY_LOCATION_APPROXIMATE_ACCESS = "LOCATION_APPROXIMATE_ACCESS";
    public static final String KEY_LOCATION_PRECISE_ACCESS = "LOCATION_PRECISE_ACCESS";
    public static final String KEY_NATIVE_APP = "Android";
    public static final String KEY_PACKAGE_WEBVIEW = "com.google.android.webview";
    public static final String KEY_PERMISSION_GRANTED = "granted";
    public static final String KEY_PERMISSION_DENIED = "denied";
    public static final String KEY_CALENDAR_READ = "CALENDAR_READ";
    public static final String KEY_CALENDAR_WRITE = "CALENDAR_WRITE";
    public static final String KEY_CAMERA = "CAMERA";
    public static final String KEY_CONTACTS_GET_ACCOUNTS = "CONTACTS_GET_ACCOUNTS";
    public static final String KEY_CONTACTS_READ = "CONTACTS_READ";
    public static final String KEY_CONTACTS_WRITE = "CONTACTS_WRITE";
    public static final String KEY_MICROPHONE = "MICROPHONE";
    public static final String KEY_PHONE_CALL = "PHONE_CALL";
    public static final String KEY_PHONE_CALL_ANWSER = "PHONE_CALL_ANWSER";
    public static final String KEY_PHONE_CALL_PROCESS_OUTGOING = "PHONE_CALL_PROCESS_OUTGOING";
    public static final String KEY_PHONE_READ_NUMBERS = "PHONE_READ_NUMBERS";
    public static final String KEY_PHONE_READ_STATE = "PHONE_READ_STATE";
    /**
     * Same value as Config.KEY_PUSH_NOTIFICATION, just as KEY_PERMISSIONS further down matches
     * Config.KEY_PERMISSIONS; changing one side makes the pair stop matching.
     */
    public static final String KEY_PUSH_NOTIFICATION = "pushnotification";
    public static final String KEY_SMS_READ = "SMS_READ";
    public static final String KEY_SMS_RECEIVE = "SMS_RECEIVE";
    public static final String KEY_SMS_SEND = "SMS_SEND";
    public static final String KEY_STORAGE_READ = "STORAGE_READ";
    public static final String KEY_STORAGE_READ_NEW = "STORAGE_READ_NEW";
    public static final String KEY_STORAGE_WRITE = "STORAGE_WRITE";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_ERROR_TEXT = "errorText";
    public static final String KEY_GRANTED = "granted";
    /**
     * Used as the log tag in DecompressUtils.
     */
    public static final String KEY_LOG_ID = "WAAPPLICATION";
    public static final String KEY_POST_JS = "Wanapp.Plugins.call";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_APPSFLYER_ID = "appsflyerId";
    public static final String KEY_FIREBASE_TOKEN = "KEY_FIREBASE_TOKEN";
    public static final String KEY_ADVERTISE_ID = "advertiseId";
    public static final String KEY_API_VERSION = "apiVersion";
    public static final String KEY_BG_COLOR = "bgColor";
    public static final String KEY_CHANNEL_ID = "channelId";
    public static final String KEY_DATA = "data";
    public static final String KEY_DEVICE_MODEL = "deviceModel";
    public static final String KEY_DEVICE_TOKEN = "deviceToken";
    public static final String KEY_DEVICE_VERSION = "deviceVersion";
    public static final String KEY_IP = "ip";
    public static final String KEY_IS_DARK_MODE = "dark_mode";
    public static final String KEY_NOTIFICATION_PERMISSION = "notification_permission";
    public static final String KEY_OFFSET_Y = "offsetY";
    public static final String KEY_PACKAGE_VERSION = "packageVersion";
    public static final String KEY_PLUGINS = "plugins";
    public static final int KEY_PULL_PADDING_TOP = 20;
    public static final String KEY_ROOT_URL = "rootUrl";
    public static final String KEY_SHOW_SPINNER = "showSpinner";
    public static final String KEY_TINT_COLOR = "tintColor";
    public static final String KEY_TINT_DARK = "dark";
    public static final String KEY_TINT_LIGHT = "light";
    public static final String KEY_WEB_VIEW_VERSION = "webviewVersion";
    public static final String KEY_WEB_APP_VERSION = "KEY_WEB_APP_VERSION";
    public static final String KEY_OFFLINE_MODE = "KEY_OFFLINE_MODE";
    public static final String KEY_USER_NOTIFICATION = "KEY_USER_NOTIFICATION";

    // API
    public static final int KEY_GET_APP_INFO = 1;
    /**
     * The integer codes below form separate groups that reuse the same small numbers, for example
     * KEY_GET_APP_INFO, KEY_UNSUBSCRIBE_PUSH and KEY_CLOSE_KEYBOARD all equal 1, so a code only
     * has meaning together with the group it is read in.
     */
    public static final int KEY_SUBSCRIBE_PUSH = 0;
    public static final int KEY_UNSUBSCRIBE_PUSH = 1;
    public static final int KEY_CANCEL_FINGER = 2;
    public static final int KEY_CLOSE_KEYBOARD = 1;
    public static final int KEY_DISABLE_PULL = 1;
    public static final int KEY_ENABLE_PULL = 0;
    public static final int KEY_HIDE_PULL = 2;
    public static final int KEY_HIDE_STATUS_BAR = 1;
    public static final int KEY_OPEN_KEYBOARD = 0;
    public static final int KEY_REST_CREDENTIALS = 1;
    public static final int KEY_SAVE_CREDENTIALS = 0;
    public static final int KEY_UPDATE_POSITION_PULL = 3;
    public static final int KEY_SHOW_STATUS_BAR = 0;
    public static final int KEY_SET_STATUS_BAR = 2;
    public static final int KEY_SHARE_ACTION = 3;
    public static final int KEY_VIBRATE_ACTION = 5;
    public static final int KEY_ONLEAVEFULLSCREEN_ACTION = 6;
    public static final int KEY_TRACK_EVENT = 7;
    public static final int KEY_TRACK_FIREBASE_EVENT = 8;
    public static final int KEY_LOAD_URL = 2;
    public static final int KEY_CLEAR_CACHE = 4;
    public static final int KEY_RELOAD_APP = 0;
    public static final String KEY_TYPE_BLE = "BLUETOOTH";
    public static final String KEY_TYPE_CELLULAR = "CELLULAR";
    public static final String KEY_TYPE_ETHERNET = "ETHERNET";
    public static final String KEY_TYPE_NONE = "NONE";
    public static final String KEY_TYPE_WIFI = "WIFI";
    public static final int KEY_GET_APPSFLYER_INFO = 24;
    public static final String KEY_IS_REVIEWED = "review";

    // ROOT FOLDER TO DOWNLOAD
    public static final String ROOT_LOCATION = "/sdcard/";
    /**
     * ROOT_LOCATION ends with a slash, so plain concatenation with ROOT_NAME gives
     * /sdcard/velbelor/; DecompressUtils also joins them through new File(parent, child), which
     * names the same folder.
     */
    public static final String ROOT_NAME = "velbelor/";
    public static final String KEY_MIME_TYPE_TEXT = "text/plain";
    public static final String KEY_MIME_TYPE_IMAGE = "image/*";

    public static final String ACTION_NOTIFICATION_OPENED = "action_notification_opened";
    public static final String ACTION_NOTIFICATION_OPENED_FOREGROUND = "ACTION_NOTIFICATION_OPENED_FOREGROUND";

    public static final String EXTRA_MESSAGE = "alert_message";
    public static final String EXTRA_URL = "url";

    /**
     * Each value is a quoted key followed by a colon as it appears in serialized JSON text, for
     * example "url": rather than the bare name url, so text with a space before the colon does not
     * contain it.
     */
    public static final String KEY_SHARE_URL = "\"url\":";
    public static final String KEY_SHARE_TEXT = "\"text\":";
    public static final String KEY_SHARE_BASE_64 = "\"imageBase64\":";
    public static final String KEY_SHARE_IMG_URL = "\"imageDataURL\":";
    public static final String KEY_NAME_FILE_BITMAP = "KEY_NAME_FILE_BITMAP";
    /**
     * The request codes in this class, 29, 445, 447, 448, 449, 500, 501 and 502, are all
     * different, so results coming back with them can be told apart.
     */
    public static final int KEY_REQUEST_CODE_PERMISSION_IMAGE = 500;
    public static final int KEY_REQUEST_CODE_PERMISSION_NOTIFICATION = 501;
    public static final int KEY_REQUEST_CODE_PERMISSION_NOTIFICATION_START = 502;

    public static final String EMBEDDED_SERVICE = "WWW";
    public static final String ONLINE_SERVICE = "ONLINE";
    public static final String LOCAL_SERVICE = "LOCAL";

    // check version
    public static final long CHECK_VERSION_INTERVAL = 1000 * 60 * 60 * 24; // wait 1 day before displaying again the check version popup when user touch later
    /**
     * CheckVersionUtil shows the optional update popup only while the stored count is below this,
     * so counts 0, 1 and 2 show it and the third showing raises the count to 3, after which it
     * stays hidden until checkVersion removes the count after a version change.
     */
    public static final int CHECK_VERSION_NB = 3; // only display until 3 times popup to update app
    public static final String CHECK_VERSION_NB_POPUP = "CHECK_VERSION_NB_POPUP"; // name of variable to store in shared preferences if we already displayed check version number popup
    /**
     * Holds epoch milliseconds. getUrlForUpdate reads it with a default of 0, so with no stored
     * date the elapsed time is huge and the check goes ahead; otherwise it stops while less than
     * CHECK_VERSION_INTERVAL, 86,400,000 ms, has passed and the device is connected. That product
     * fits in an int before widening to long.
     */
    public static final String CHECK_VERSION_DATE_LAST_POPUP = "CHECK_VERSION_DATE_LAST_POPUP"; // name of variable to store in shared preferences date of last popup of check version number
    /**
     * Holds the version string stored when the optional popup was last shown; checkVersion
     * compares it case-insensitively with the installed version name and, when it differs or is
     * missing, removes it together with the popup count and date, so each new version starts a
     * fresh series.
     */
    public static final String CHECK_VERSION_CHECKED = "CHECK_VERSION_CHECKED";
    /**
     * Used as a key prefix: the current version is appended, so for version 2.3.0 the stored key
     * is CHECK_VERSION_UPDATE_REQUIRED2.3.0.
     */
    public static final String CHECK_VERSION_UPDATE_REQUIRED = "CHECK_VERSION_UPDATE_REQUIRED";
    /**
     * This URL and the message key below are written by checkVmin just before
     * displayUpdateRequiredAlert reads them back from the same preferences file to build the
     * mandatory-update dialog.
     */
    public static final String CHECK_VERSION_UPDATE_URL = "CHECK_VERSION_UPDATE_URL";
    public static final String CHECK_VERSION_UPDATE_REQUIRED_MESSAGE = "CHECK_VERSION_UPDATE_REQUIRED_MESSAGE";

    public static final String FILE_PROVIDER_PACKAGE = "fr.velbelor.sport.controllers.fileProvider";

    // selectFile
    public static final int KEY_REQUEST_CHOOSER = 449;

    // orientation
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_LANDSCAPE_ORIENTATION = "landscape";
    public static final String KEY_PORTRAIT_ORIENTATION = "portrait";

    //permission
    public static final int KEY_REQUEST_CODE_PERMISSION = 445;
    public static final int KEY_REQUEST_CODE_PERMISSION_SHARE = 447;
    public static final int KEY_REQUEST_CODE_PERMISSION_STORAGE = 448;
    public static final String KEY_PERMISSIONS = "permissions";

    // tracking
    public static final String KEY_TRACKING_RELOAD_CATEGORIE = "Webview";
    public static final String KEY_TRACKING_RELOAD_ACTION = "reloadApp";
    public static final String KEY_TRACKING_MAIN_VIEW = "/main_view";

    // state
    public static final String KEY_TYPE = "type";
    public static final String KEY_URL = "url";
    public static final String KEY_STATE = "state";
    public static final String KEY_STATE_CLOSE = "closed";
    public static final String KEY_STATE_OPEN = "opened";
    public static final String KEY_STATE_HIDDEN = "hidden";
    public static final String KEY_STATE_VISIBLE = "visible";

    // authentication key
    public static final String KEY_RETURN_CREDENTIALS = "returnCredentials";

    // utils Fragment tag
    public static final String TAG_FRAGMENT_GEOLOC = "tag_segment_geoloc";
    public static final String TAG_FRAGMENT_OFFLINE = "tag_segment_offline";

    // camera
    public static final int KEY_REQUEST_CODE_PERMISSION_CAMERA_WITH_STORAGE = 29;


    /**
     * <p>
     * method convertDpToPixel
     * @param dp is the dp value that we want convert
     *           <p>
     *           return the pixel equivalence
     */
    public static float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over DENSITY_DEFAULT (160); the float cast keeps the fraction, so
        // on a 240 dpi screen 10 dp gives 10 * 1.5 = 15 px instead of 10 px from integer division.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Draws the whole source through a scale matrix with filtering off, so pixels are sampled
     * rather than smoothed, and the returned bitmap has the requested size.
     */
    public static Bitmap resizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // The casts make these real ratios: shrinking 200x100 to 100x100 gives 0.5 and 1.0, where
        // integer division would give 0 and 1.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // Recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled here, so callers must not draw or read it afterwards, unless
        // it is the result itself: an unchanged size gives the source back.
        if (resizedBitmap != bm) {
            bm.recycle();
        }

        return resizedBitmap;
    }

    /**
     * Create Image file name
     * @param context : instance of the current context
     * */
    public static java.io.File createImageFile(Context context) throws java.io.IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has one-second resolution and uses the default locale; createTempFile adds
        // its own random digits between this prefix and the .jpg suffix, so two calls in the same
        // second still get different files.
        String imageFileName = "img_" + timeStamp + "_";
        // getExternalFilesDir returns null when shared storage is not available, and
        // createTempFile then falls back to the system temporary folder.
        java.io.File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return java.io.File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
