/*
 * Loads three stored preference strings and, from API 23 on, turns each from Base64 back into
 * plain text with an RSA private key. CredentialsService supplies the private key, the cipher and
 * the decoding step. A Credentials object is always returned, with null fields for anything
 * missing or not decrypted. getInstance creates the shared instance on first call.
 */
package fr.velbelor.sport.common.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Reads login, password and date of birth from the preferences file named VELBELOR_PREFERENCES,
 * decrypting them from API 23 on.
 */
public class CredentialsMigrationHelper {
    private static final String TAG = CredentialsMigrationHelper.class.getSimpleName();
    public static final String VELBELOR_PREFERENCES = "VelbelorPreferences";
    public static final String VELBELOR_SPS_LOGIN = "VelbelorSpsLogin";
    public static final String VELBELOR_SPS_PASSWORD = "VelbelorSpsPassword";
    public static final String VELBELOR_SPS_DATE_OF_BIRTH = "VelbelorSpsDateOfBirth";
    private static CredentialsMigrationHelper mCredentialsMigrationHelper;
    private CredentialsService credentialsService;

    /**
     * The instance is created lazily on first call; every later call returns the same one.
     */
    public static CredentialsMigrationHelper getInstance(){
        if(mCredentialsMigrationHelper == null){
            mCredentialsMigrationHelper = new CredentialsMigrationHelper();
        }
        return mCredentialsMigrationHelper;
    }

    public Credentials getCredentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VELBELOR_PREFERENCES, Context.MODE_PRIVATE);
        // A new CredentialsService is built on every call, bound to the context passed in.
        credentialsService = new CredentialsService(context);

        String login = preferences.getString(VELBELOR_SPS_LOGIN,null);
        String password = preferences.getString(VELBELOR_SPS_PASSWORD,null);
        String dateOfBirth = preferences.getString(VELBELOR_SPS_DATE_OF_BIRTH,null);
        String decryptedLogin = null;
        String decryptedPassword = null;
        String decryptedDOB = null;

        // An empty login or password yields three nulls, and a stored date of birth is ignored in
        // that case.
        if(TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            return new Credentials(null, null, null);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PrivateKey privateKey = credentialsService.getPrivateKeyEntry().getPrivateKey();
                Cipher cipher = credentialsService.getCipher();
                // One cipher is initialised once and reused for every value; each doFinal returns
                // it to its initialised state.
                cipher.init(Cipher.DECRYPT_MODE, privateKey);

                decryptedLogin = credentialsService.deCipher(cipher, login);
                decryptedPassword = credentialsService.deCipher(cipher, password);

                // The date of birth is optional: when absent it stays null, and deCipher also
                // returns null for an empty value.
                if(dateOfBirth != null){
                    decryptedDOB = credentialsService.deCipher(cipher, dateOfBirth);
                }

            } catch (BadPaddingException | IllegalBlockSizeException | InvalidKeyException | UnsupportedOperationException e) {
                // Values decrypted before a failure are kept. For example, if the password fails,
                // the login comes back decrypted and the password and date of birth stay null.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }else {
            // Below M the stored values are returned as they are
            decryptedLogin = login;
            decryptedPassword = password;
            decryptedDOB = dateOfBirth;
        }
        return new Credentials(decryptedLogin, decryptedPassword, decryptedDOB);
    }
}
