/*
 * Manages an RSA key pair held in the Android Keystore under a fixed alias, creating it the first
 * time it is requested on API 23 or later. It also supplies an RSA/ECB/PKCS1Padding cipher,
 * choosing the provider by API level. The intended order is getPrivateKeyEntry, then getCipher,
 * then init in decrypt mode, then deCipher for each stored value. deCipher Base64-decodes a string
 * and runs it through the cipher. The static helpers only Base64-encode and decode, or turn
 * Credentials into a map or a JSON object.
 */
package fr.velbelor.sport.common.migration;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsService {
    private static final String TAG = CredentialsService.class.getSimpleName();
    /**
     * Provider names passed to Cipher.getInstance: the first below API 23, the second from API 23
     * on.
     */
    public static final String ANDROID_OPEN_SSL = "AndroidOpenSSL";
    public static final String ANDROID_KEY_STORE_BC_WORKAROUND = "AndroidKeyStoreBCWorkaround";
    /** ALGORITHM TO ENCRYPT LOGIN AND PWD SAVED ON DEVICE */
    public final String CIPHER_PARAM = "RSA/ECB/PKCS1Padding";
    public static final String ANDROID_KEYSTORE_ALIAS = "AndroidVelbelorKeyStore";
    /** PROVIDER */
    public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    /**
     * Used only to build the KeyPairGeneratorSpec when the key pair has to be created.
     */
    private final Context context;

    public CredentialsService(Context c){
        context = c;
    }

    /**
     * Below API 23 the keystore is never touched and the result is null; on any of the caught
     * exceptions it logs and also returns null.
     */
    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                // The AndroidKeyStore must be loaded, with no input stream, before any query on
                // it.
                keyStore.load(null);
                // The sizes are only logged; after generation the count grows by one, for example
                // from 0 to 1.
                final int before = keyStore.size();

                if (! keyStore.containsAlias(ANDROID_KEYSTORE_ALIAS)) {
                    Log.v(TAG, "KeyStore does NOT yet contain:" + ANDROID_KEYSTORE_ALIAS);
                    // Create new key if needed
                    // Dates
                    Calendar startDate = Calendar.getInstance();
                    // The certificate validity window starts now and ends one year later.
                    Calendar endDate = Calendar.getInstance();
                    endDate.add(Calendar.YEAR, 1);

                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(ANDROID_KEYSTORE_ALIAS)
                            .setKeyType(KeyProperties.KEY_ALGORITHM_RSA)
                            .setKeySize(2048)
                            .setSubject(new X500Principal("CN=test"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(startDate.getTime())
                            .setEndDate(endDate.getTime())
                            .build();

                    KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
                    kpGenerator.initialize(spec);
                    // The pair is stored under the alias as a side effect; the returned pair is
                    // unused because the entry is read back below.
                    kpGenerator.generateKeyPair();
                } else {
                    Log.v(TAG, "KeyStore does contain already:" + ANDROID_KEYSTORE_ALIAS);
                }

                final int after = keyStore.size();
                Log.v(TAG, "Before = " + before + " After = " + after);
                // No protection parameters are needed to read the entry, which is cast to a
                // private-key entry.
                return  (KeyStore.PrivateKeyEntry) keyStore.getEntry(ANDROID_KEYSTORE_ALIAS, null);
            } catch (NoSuchAlgorithmException | NoSuchProviderException | IOException | KeyStoreException | CertificateException | UnrecoverableEntryException | InvalidAlgorithmParameterException | UnsupportedOperationException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return null;
            }
        }
        return  null;
    }

    public static String encrypt(byte[] msg) {
        // DEFAULT flags wrap the output into lines of 76 characters and end it with a newline.
        return Base64.encodeToString(msg, Base64.DEFAULT);
    }

    public static byte[] decrypt(String msg) {
        // Reverses the method above by turning Base64 text back into raw bytes.
        return Base64.decode(msg, Base64.DEFAULT);
    }

    public String deCipher(Cipher cipher, String obfuscatedPreference) throws BadPaddingException, IllegalBlockSizeException {
        Log.e(TAG, "obfuscatedPreference:" + obfuscatedPreference);
        // A null or empty input gives null. Otherwise the decoded bytes go through doFinal and
        // become a String in the platform default charset.
        if(obfuscatedPreference != null && !TextUtils.isEmpty(obfuscatedPreference)) return new String(cipher.doFinal(decrypt(obfuscatedPreference)));
        else return null;
    }

    /**
     * String.valueOf turns a null field into the text "null"; for example, a missing date of birth
     * becomes "null" rather than being left out.
     */
    public static Map<String, String> getCredentialsMap(Credentials credentials) {
        Map<String, String> map = new HashMap<>();
        map.put("login", String.valueOf(credentials.getLogin()));
        map.put("password", String.valueOf(credentials.getPassword()));
        map.put("dateOfBirth", String.valueOf(credentials.getDateOfBirth()));
        return map;
    }

    /**
     * Nests the map under the key "data"; if putting it fails, the message is logged and an empty
     * object is returned.
     */
    public static JSONObject getJSONCredentials(Credentials credentials){
        JSONObject jsonObject = new JSONObject();
        try {
            Map<String, String> map = CredentialsService.getCredentialsMap(credentials);
            jsonObject.put("data", new JSONObject(map));
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        return jsonObject;
    }

    /**
     * Unlike getPrivateKeyEntry, a failure here is rethrown as a RuntimeException instead of being
     * turned into null.
     */
    public Cipher getCipher() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return Cipher.getInstance(CIPHER_PARAM, ANDROID_OPEN_SSL);
            }

            return Cipher.getInstance(CIPHER_PARAM, ANDROID_KEY_STORE_BC_WORKAROUND);
        } catch (Exception e) {
            throw new RuntimeException("getCipher: Failed to get an instance of Cipher", e);
        }
    }
}
