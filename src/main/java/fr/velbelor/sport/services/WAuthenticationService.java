/*
 * Bridges a web page in a WebView to native credential storage, AES text encryption and biometric
 * checks. Each public entry point takes a JsResult from the page and answers through
 * execEvaluateJs, which sends a "success" callback with a JSON payload under the request's
 * callback id. Saving and resetting credentials run only after that callback's send reports
 * success. verifyFingerprint shares its CryptoObject and CancellationSignal through fields, so
 * cancelSignal has effect only after a verification has started. Credentials live in SecureStorage
 * under the keys "login", "password" and "dateOfBirth", and values from the older preference store
 * are moved there before they are pushed to the page.
 */
package fr.velbelor.sport.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.CancellationSignal;

import com.urbanairship.UAirship;

import fr.velbelor.sport.R;
import fr.velbelor.sport.common.bases.BaseActivity;
import fr.velbelor.sport.common.bases.BaseObserver;
import fr.velbelor.sport.common.migration.Credentials;
import fr.velbelor.sport.common.migration.CredentialsMigrationHelper;
import fr.velbelor.sport.common.secure.AESCipher;
import fr.velbelor.sport.common.secure.CipherHelper;
import fr.velbelor.sport.common.secure.KeystoreAccessor;
import fr.velbelor.sport.common.secure.RSACipher;
import fr.velbelor.sport.common.secure.SecureStorage;
import fr.velbelor.sport.common.utils.Constants;
import fr.velbelor.sport.managers.JsNativeManager;
import fr.velbelor.sport.models.JsResult;
import fr.velbelor.sport.views.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class WAuthenticationService {
    private static final String TAG = "WAAPPLICATION";

    /**
     * Single shared instance; getInstance replaces it whenever a different BaseActivity asks for
     * it.
     */
    private static WAuthenticationService mWAuthenticationService;

    private Context mContext;
    private WebView mWebView;
    private BiometricManager mBiometricManager;
    /**
     * Hosts the BiometricPrompt; it must be the activity that is currently shown, so getInstance
     * rebuilds the service when the activity changes.
     */
    private BaseActivity baseActivity;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Set on each verifyFingerprint call, so a later call overwrites the earlier one.
     */
    private BiometricPrompt.CryptoObject mBioCryptoObject;
    /**
     * Replaced on each verifyFingerprint call; cancelSignal reads it.
     */
    private CancellationSignal mCancellationSignal;
    private Executor executor;
    /**
     * The ASCII bytes of this prefix open every key built by getPwfkrdKey, so changing it makes
     * earlier ciphertexts impossible to decrypt.
     */
    private String keyPrefix = "KEY_PREF";

    public WAuthenticationService(BaseActivity baseActivity, Context context, WebView webview) {
        this.mContext = context;
        this.mWebView = webview;
        this.baseActivity = baseActivity;
        mBiometricManager = BiometricManager.from(context);
    }

    /**
     * The MainActivity is stored as the service's Context. The cached instance is reused only
     * while the same BaseActivity is passed, which keeps the prompt tied to the activity that is
     * currently shown.
     */
    public static WAuthenticationService getInstance(BaseActivity baseActivity, MainActivity mainActivity, WebView webView) {
        if (mWAuthenticationService == null || mWAuthenticationService.baseActivity != baseActivity) {
            mWAuthenticationService = new WAuthenticationService(baseActivity, mainActivity, webView);
        }
        return mWAuthenticationService;
    }


    // action: 0 stores the credentials, 1 resets them, any other value does nothing more
    public void execEvaluateJs(JsResult jsResult, int action, JSONObject json) {
        JsNativeManager jsNativeManager = new JsNativeManager(mWebView);
        // The action runs in onNext, so credentials are saved or reset only after the reply has
        // been delivered; an onError logs and skips the action.
        jsNativeManager.asyncExecuteJS(jsResult.getCallbackId(), "success", json, new BaseObserver<String>() {
            @Override
            public void onNext(String json) {

                execAction(action, jsResult);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, throwable.getMessage());

            }
        });
    }

    /**
     * Callers that only need to reply pass -1, which matches neither case, so the switch does
     * nothing.
     */
    private void execAction(int action, JsResult jsResult) {

        switch (action) {

            case Constants.KEY_SAVE_CREDENTIALS:
                saveCredentials(jsResult);
                break;
            case Constants.KEY_REST_CREDENTIALS:
                resetCredentials(jsResult);
                break;
        }
    }

    /**
     * Runs the migration first, so credentials that only the older store holds can still be pushed
     * into the page. The page receives them only when both login and password are non-empty.
     */
    public void execEvaluateJs() {
        String login;
        String password;

        migrateOldCredentials();

        login = SecureStorage.getInstance(mContext).getSecuredValue("login");
        password = SecureStorage.getInstance(mContext).getSecuredValue("password");
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            Map<String, String> map = new HashMap<>();
            map.put("login", login);
            map.put("password", password);
            JSONObject data = new JSONObject(map);
            // The string resource is a format template, and the JSON text fills its placeholder to
            // make the script that is run.
            String javaScript = mContext.getString(R.string.key_setCredentials, data.toString());
            // The script result is only logged, and nothing waits on it.
            mWebView.evaluateJavascript(javaScript, s -> {
                Log.e(TAG, "Did receive setup credentials JS result: " + s);
            });
        }
    }

    // Credentials kept by the older storage move into SecureStorage once: the old values are then removed
    private void migrateOldCredentials() {
        Credentials credentials = CredentialsMigrationHelper.getInstance().getCredentials(mContext);
        // Nothing is migrated unless both the old login and the old password are present; a date
        // of birth on its own stays in the older store.
        if (TextUtils.isEmpty(credentials.getLogin()) || TextUtils.isEmpty(credentials.getPassword())) {
            return;
        }
        try {
            SecureStorage.getInstance(mContext).setSecuredValue("login", credentials.getLogin());
            SecureStorage.getInstance(mContext).setSecuredValue("password", credentials.getPassword());
            if (credentials.getDateOfBirth() != null) {
                SecureStorage.getInstance(mContext).setSecuredValue("dateOfBirth", credentials.getDateOfBirth());
            }
            // clear() wipes every entry in that preferences file, not just the credentials. It
            // runs only after all the writes above succeed, because an exception jumps to the
            // catch and leaves the old values in place for a later try.
            mContext.getSharedPreferences(CredentialsMigrationHelper.VELBELOR_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            Log.e(TAG, "credentials not migrated", e);
        }
    }

    // ***************************************************************
    // **********  METHODS USED TO STORE/RESET LOGIN/PASSWORD ********
    // ***************************************************************

    public void saveCredentials(JsResult jsResult) {
        // Each key is optional and written on its own. If a later write throws, the earlier ones
        // stay stored. The args must be a JSON object, or nothing is saved.
        try {
            JSONObject data = new JSONObject(jsResult.getArgs());
            if (data.has("login")) {
                SecureStorage.getInstance(mContext).setSecuredValue("login", data.getString("login"));
            }
            if (data.has("password")) {
                SecureStorage.getInstance(mContext).setSecuredValue("password", data.getString("password"));
            }

            if (data.has("dateOfBirth")) {
                SecureStorage.getInstance(mContext).setSecuredValue("dateOfBirth", data.getString("dateOfBirth"));
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());


        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
    }

    public void resetCredentials(JsResult jsResult) {

        try {

            // Only the presence of a key matters: {"login":""} still removes the stored login.
            JSONObject data = new JSONObject(jsResult.getArgs());
            if (data.has("login")) {
                SecureStorage.getInstance(mContext).removeSecuredValueByKey("login");
            }
            if (data.has("password")) {
                SecureStorage.getInstance(mContext).removeSecuredValueByKey("password");
            }

            if (data.has("dateOfBirth")) {
                SecureStorage.getInstance(mContext).removeSecuredValueByKey("dateOfBirth");
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
    }

    /**
     * Replies with {"login": ...} only when a login is stored; otherwise the page receives no
     * callback at all.
     */
    public void postLogin(JsResult jsResult) {
        try {
            String login = SecureStorage.getInstance(mContext).getSecuredValue("login");
            JSONObject data;
            if (!TextUtils.isEmpty(login)) {
                data = new JSONObject();
                data.put("login", login);
                execEvaluateJs(jsResult, -1, data);
            }
        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }

    // ***************************************************************
    // **********  ENCRYPTION METHODS ********************************
    // ***************************************************************

    // The key is the prefix followed by each digit of the date of birth shifted by 33
    private SecretKeySpec getPwfkrdKey(JsResult jsResult) throws Exception {
        // Worked example: a date "1990-05-12" gives the digits "19900512", and each digit d
        // becomes the char with code d+33. With eight digits the key is 8 prefix bytes plus 8
        // digit bytes, 16 bytes, an AES-128 key. Digit counts that give a length other than 16, 24
        // or 32 bytes make cipher.init throw.
        String dateOfBirthpwfkrd = "";
        JSONObject data = new JSONObject(jsResult.getArgs());
        byte[] prefixPwfkrd = this.keyPrefix.getBytes();
        String date = data.getString("dateOfBirth");
        // Separators are stripped, so "1990-05-12" and "19900512" give the same key.
        date = date.replaceAll("[^0-9]", "");
        for (int i = 0; i < date.length(); i++) {
            char c = (char) (Character.getNumericValue(date.charAt(i)) + 33);
            dateOfBirthpwfkrd += c;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(prefixPwfkrd);
        outputStream.write(dateOfBirthpwfkrd.getBytes());
        byte c[] = outputStream.toByteArray();
        SecretKeySpec k = new SecretKeySpec(c, "AES");
        return k;
    }

    /**
     * Expects args with "pwfkrd", Base64 ciphertext, and "dateOfBirth" for the key. Any failure is
     * only logged and sends no reply, so the page gets no callback.
     */
    public void decrypt(JsResult jsResult) {

        JSONObject data, jsonObject;
        String keyPwfkrd, decrypted;
        try {
            data = new JSONObject(jsResult.getArgs());
            keyPwfkrd = data.getString("pwfkrd");

            // NO_PADDING only affects encoding; the decoder is lenient and also accepts padded
            // input such as that produced by encrypt.
            byte[] bytesPwfkrd = Base64.decode(keyPwfkrd, Base64.NO_PADDING);

            Cipher cipher = Cipher.getInstance("AES", "BC");
            cipher.init(Cipher.DECRYPT_MODE, getPwfkrdKey(jsResult));
            byte[] decodeText = cipher.doFinal(bytesPwfkrd);
            // The plaintext is returned as a hex string of its bytes, not as text. For example,
            // plaintext "ab" comes back as the hex of 0x61 0x62.
            decrypted = CipherHelper.convertBytesToHexString(decodeText);
            jsonObject = new JSONObject();
            jsonObject.put("decrypted", decrypted);
            execEvaluateJs(jsResult, -1, jsonObject);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
    }

    /**
     * Encrypts the UTF-8 bytes of "pwfkrd" with the key derived from "dateOfBirth", and replies
     * {"encrypted": base64}. Failures are only logged and no callback is sent.
     */
    public void encrypt(JsResult jsResult) {
        JSONObject data, jsonObject;
        String keyPwfkrd;
        try {
            data = new JSONObject(jsResult.getArgs());
            keyPwfkrd = data.getString("pwfkrd");
            byte[] plainBytes = keyPwfkrd.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, getPwfkrdKey(jsResult));
            byte[] encrypted2 = cipher.doFinal(plainBytes);
            // Base64.DEFAULT wraps long output and ends with a newline, so the page may get line
            // breaks inside the string.
            String base64 = Base64.encodeToString(encrypted2, Base64.DEFAULT);
            jsonObject = new JSONObject();
            jsonObject.put("encrypted", base64);
            execEvaluateJs(jsResult, -1, jsonObject);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
    }

    //******************************************
    //*  END OF ENCRYPTION METHODS *************
    //******************************************

    public void isAvailable(JsResult jsResult) {
        // Each probe below wraps one boolean as {"state": b} and sends it back through the same
        // success callback.
        JSONObject jsonObject = null;
        try {
            boolean bState = canAuthenticate();
            jsonObject = new JSONObject();
            jsonObject.put("state", bState);
            execEvaluateJs(jsResult, -1, jsonObject);

        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }


    /**
     * The reply is true for every canAuthenticate status except BIOMETRIC_ERROR_NO_HARDWARE, so
     * temporarily unavailable hardware still counts as detected.
     */
    public void postHardwareDetected(JsResult jsResult) {
        JSONObject jsonObject = null;
        try {
            boolean bState = isHardwareDetected();
            jsonObject = new JSONObject();
            jsonObject.put("state", bState);
            execEvaluateJs(jsResult, -1, jsonObject);

        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }

    public void postHasEnrolledFingerprints(JsResult jsResult) {

        JSONObject jsonObject = null;
        try {
            boolean bState = hasEnrolledFingerprints();
            jsonObject = new JSONObject();
            jsonObject.put("state", bState);
            execEvaluateJs(jsResult, -1, jsonObject);

        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }


    /**
     * Replies {"state": false} when no verification has been started yet, because no signal
     * exists.
     */
    public void cancelFingerprint(JsResult jsResult) {
        JSONObject jsonObject = null;
        try {
            boolean bState = cancelSignal();
            jsonObject = new JSONObject();
            jsonObject.put("state", bState);
            execEvaluateJs(jsResult, -1, jsonObject);

        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }


    public void isFaceID(JsResult jsResult) {
        JSONObject jsonObject = null;
        try {
            boolean bState = isFaceIDHardware();
            jsonObject = new JSONObject();
            jsonObject.put("state", bState);
            execEvaluateJs(jsResult, -1, jsonObject);

        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }

    public void isIris(JsResult jsResult) {
        JSONObject jsonObject = null;
        try {
            boolean bState = isIris();
            jsonObject = new JSONObject();
            jsonObject.put("state", bState);
            execEvaluateJs(jsResult, -1, jsonObject);

        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }


    public void isFingerPrint(JsResult jsResult) {
        JSONObject jsonObject = null;
        try {
            boolean bState = isFingerPrint();
            jsonObject = new JSONObject();
            jsonObject.put("state", bState);
            execEvaluateJs(jsResult, -1, jsonObject);

        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());

        }

    }


    /**
     * The PackageManager feature flags for face and iris are checked only from API 29 (Q); older
     * devices always report false.
     */
    private boolean isFaceIDHardware() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE);
        }
        return false;
    }

    private boolean isIris() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_IRIS);
        }
        return false;
    }

    /**
     * On API levels below 23 (M) this always reports false.
     */
    private boolean isFingerPrint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }
        return false;
    }


    private boolean isHardwareDetected() {
        return !(mBiometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }


    private boolean canAuthenticate() {
        return mBiometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * It checks the BiometricManager status, so any enrolled biometric counts. HW_UNAVAILABLE or
     * SECURITY_UPDATE_REQUIRED also yield true, because only "none enrolled" and "no hardware" are
     * excluded.
     */
    private boolean hasEnrolledFingerprints() {
        int status = mBiometricManager.canAuthenticate();
        return !(status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED || status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);

    }

    /**
     * The reply goes to jsResult's callback: state true on success, optionally with credentials,
     * and state false with or without error details otherwise. Without "returnCredentials" in the
     * args it defaults to false.
     */
    public void verifyFingerprint(JsResult jsResult) {

        JSONObject data;
        boolean returnCredentials = false;

        try {
            data = new JSONObject(jsResult.getArgs());
            if (data.has("returnCredentials")) {
                returnCredentials = data.getBoolean("returnCredentials");
            }

            // The CryptoObject and signal are created before the permission check, so an exception
            // from building the cipher also ends in sendErrorState.
            mBioCryptoObject = getCryptoObject();
            mCancellationSignal = new CancellationSignal();

            if (ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                sendErrorState(jsResult);
                return;
            }

            runAuthentication(mBioCryptoObject, 0, mCancellationSignal, returnCredentials, jsResult);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            sendErrorState(jsResult);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            sendErrorState(jsResult);
        }

    }

    /**
     * Builds an AES cipher through AESCipher, which is backed by RSACipher and the keystore
     * accessor, and wraps it for BiometricPrompt.
     */
    private BiometricPrompt.CryptoObject getCryptoObject() throws Exception {
        AESCipher aesCipherWrapper;

        aesCipherWrapper = new AESCipher(mContext, new RSACipher(), new KeystoreAccessor());
        Cipher cipher = aesCipherWrapper.initCipher();
        return new BiometricPrompt.CryptoObject(cipher);
    }


    private void runAuthentication(BiometricPrompt.CryptoObject cryptoObject, int flags, CancellationSignal cancellationSignal, boolean returnCredentials, JsResult jsResult) {

        // Callbacks arrive on the main thread, so the Toasts and WebView calls inside them run on
        // the UI thread.
        executor = ContextCompat.getMainExecutor(mContext);
        biometricPrompt = new BiometricPrompt(baseActivity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // The page gets state false plus the code and text, and the user also sees a
                // Toast.
                sendErrorInfo(errorCode, errString, jsResult);
                Toast.makeText(UAirship.getApplicationContext(), mContext.getString(R.string.biometricErrorAuth) + errString, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                sendAuthSucceeded(returnCredentials, jsResult);
                Toast.makeText(UAirship.getApplicationContext(), mContext.getString(R.string.biometricSuccessAuth), Toast.LENGTH_SHORT).show();


            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                sendErrorState(jsResult);

                Toast.makeText(UAirship.getApplicationContext(), mContext.getString(R.string.biometricFailedAuth), Toast.LENGTH_SHORT).show();

            }
        });
        // The prompt must be shown on the UI thread; verifyFingerprint may be called from the JS
        // bridge thread.
        baseActivity.runOnUiThread(() -> {
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(mContext.getString(R.string.titleBiometric))
                    .setSubtitle(mContext.getString(R.string.subTitleBiometric))
                    .setNegativeButtonText(mContext.getString(R.string.negativeBiometric))
                    .setConfirmationRequired(false)
                    .build();
            biometricPrompt.authenticate(promptInfo);
        });
    }


    private void sendAuthSucceeded(boolean ret, JsResult jsResult) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (ret) {
                // The credentials object replaces the empty one, so "state" is added next to
                // "data". Example:
                // {"data":{"login":...,"password":...,"dateOfBirth":...},"state":true}. If no
                // credentials are stored, only {"state":true} is sent.
                jsonObject = getJSONCredentials();
            }
            jsonObject.put("state", true);
            execEvaluateJs(jsResult, -1, jsonObject);
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    private void sendErrorInfo(int errorCode, CharSequence errString, JsResult jsResult) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("state", false);
            // Both fields are sent as strings, so error code 13 arrives as "13".
            jsonObject.put("errorCode", String.valueOf(errorCode));
            jsonObject.put("errorText", String.valueOf(errString));
            execEvaluateJs(jsResult, -1, jsonObject);
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    private void sendErrorState(JsResult jsResult) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("state", false);
            execEvaluateJs(jsResult, -1, jsonObject);
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }


    /**
     * Returns an empty object unless both login and password are non-empty. dateOfBirth is
     * included as stored, even when absent.
     */
    public JSONObject getJSONCredentials() {
        String login;
        String password;
        String dateOfBirth;
        JSONObject jsonResponse = new JSONObject();

        try {
            login = SecureStorage.getInstance(mContext).getSecuredValue("login");
            password = SecureStorage.getInstance(mContext).getSecuredValue("password");
            dateOfBirth = SecureStorage.getInstance(mContext).getSecuredValue("dateOfBirth");

            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                Map<String, String> map = new HashMap<>();
                map.put("login", login);
                map.put("password", password);
                map.put("dateOfBirth", dateOfBirth);
                jsonResponse.put("data", new JSONObject(map));
            }
        } catch (
                JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        return jsonResponse;

    }

    /**
     * Only signals cancellation; the reply to the page says whether a signal existed, not whether
     * a prompt was dismissed.
     */
    public boolean cancelSignal() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            return true;
        }
        return false;
    }
}
