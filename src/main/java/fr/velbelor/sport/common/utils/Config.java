/*
 * Holds plugin identifiers with their version strings, the credential field names, and one JSON
 * string describing the authentication options. That string, KEY_AUTHENTICATION_PARAMS, is
 * computed once when the class is initialized, by getAuthenticationObject, which fills a list with
 * a single fingerprint entry and serializes it with Gson.
 */
package fr.velbelor.sport.common.utils;

import com.google.gson.Gson;

import fr.velbelor.sport.models.AuthenticationObject;

import java.util.ArrayList;
import java.util.List;

public class Config {

    // authentication recognition
    public static final String KEY_AUTHENTICATION_VERSION = "1.0.0";

    // authentication parameters serialized as JSON
    public static final String KEY_AUTHENTICATION_PARAMS = getAuthenticationObject();

    // browser
    public static final String KEY_BROWSER = "browser";
    public static final String KEY_BROWSER_VERSION = "1.0.0";

    // fingerprint recognition
    public static final String KEY_FINGERPRINT = "fingerprint";
    public static final String KEY_FINGERPRINT_VERSION = "2.1.0";

    // push notification
    public static final String KEY_PUSH_NOTIFICATION = "pushnotification";
    public static final String KEY_PUSH_NOTIFICATION_VERSION = "1.0.0";

    // pull to refresh
    public static final String KEY_PULL_TO_REFRESH = "pulltorefresh";
    public static final String KEY_PULL_TO_REFRESH_VERSION = "1.0.0";

    // remember me
    public static final String KEY_REMEMBER_ME = "rememberme";
    public static final String KEY_REMEMBER_ME_VERSION = "2.0.0";

    // splash screen
    public static final String KEY_SPLASH_SCREEN = "splashscreen";
    public static final String KEY_SPLASH_SCREEN_VERSION = "1.0.0";

    // status bar
    public static final String KEY_STATUS_BAR = "statusbar";
    public static final String KEY_STATUS_BAR_VERSION = "1.0.0";

    // utilities
    public static final String KEY_UTILS = "utils";
    public static final String KEY_UTILS_VERSION = "6.0.0";

    // permission
    public static final String KEY_PERMISSIONS = "permissions";
    public static final String KEY_PERMISSIONS_VERSION = "2.0.0";

    // credentials
    public static final String KEY_LOGIN = "login";
    public static final String KEY_PASSWORD = "password";

    public static final String KEY_DATE = "dateOfBirth";

    /**
     * Builds a new list on each call, so calling it again yields an equal string rather than the
     * cached field; the field keeps the value computed at class initialization.
     */
    public static String getAuthenticationObject() {

        ArrayList<AuthenticationObject> authenticationObjects = new ArrayList<>();
        AuthenticationObject authenticationObject = new AuthenticationObject();
        // KEY_FINGERPRINT and KEY_FINGERPRINT_VERSION are compile-time constants and are inlined,
        // so they already hold their values here even though this method runs from a field
        // initializer declared above them.
        authenticationObject.setId(KEY_FINGERPRINT);
        authenticationObject.setVersion(KEY_FINGERPRINT_VERSION);
        List<String> availableRecognition = new ArrayList<>();
        availableRecognition.add(KEY_FINGERPRINT);
        AuthenticationObject.ConfigBean config = new AuthenticationObject.ConfigBean();
        config.setAvailableBiometricRecognitions(availableRecognition);
        authenticationObject.setConfig(config);

        authenticationObjects.add(authenticationObject);
        Gson gson = new Gson();
        // Gives a JSON array with one object whose recognitions list holds just the fingerprint
        // key; its key names follow the field names of AuthenticationObject and its nested
        // ConfigBean.
        return gson.toJson(authenticationObjects);
    }
}
