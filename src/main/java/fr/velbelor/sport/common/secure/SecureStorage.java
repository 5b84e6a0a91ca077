/*
 * Process-wide singleton over a private preferences file whose string values are AESCipher output.
 * getInstance builds it once from the application context. Each read decrypts again, and each
 * write encrypts before saving with apply. Boolean values set here go into the same file
 * unencrypted.
 */
package fr.velbelor.sport.common.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The app's preferences for secrets: each value is kept encrypted with AESCipher.
 */
public class SecureStorage {

    private static final String TAG = "WAAPPLICATION";
    private static final String PREFERENCES = "SecureStorage";

    private static SecureStorage mSecureStorage;

    private final SharedPreferences mPreferences;
    private final AESCipher mAesCipher;

    private SecureStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mAesCipher = new AESCipher(context, new RSACipher(), new KeystoreAccessor());
    }

    public static SecureStorage getInstance(Context context) {
        if (mSecureStorage == null) {
            // The application context is kept, so the singleton holds no reference to the activity
            // or component that first asked for it.
            mSecureStorage = new SecureStorage(context.getApplicationContext());
        }
        return mSecureStorage;
    }

    /**
     * The value, or null when none is kept or it can't be decrypted.
     */
    public String getSecuredValue(String key) {
        String encrypted = mPreferences.getString(key, null);
        if (encrypted == null) {
            return null;
        }
        try {
            return mAesCipher.decrypt(encrypted);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            Log.e(TAG, "cannot decrypt " + key, e);
            return null;
        }
    }

    public void setSecuredValue(String key, String value) throws GeneralSecurityException, IOException {
        // Saved with apply, so the write reaches disk asynchronously, while reads through these
        // preferences see the new value at once.
        mPreferences.edit().putString(key, mAesCipher.encrypt(value)).apply();
    }

    public void removeSecuredValueByKey(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public void setBooleanValueToPref(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
