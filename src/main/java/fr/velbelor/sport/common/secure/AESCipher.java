/*
 * Encrypts and decrypts strings with AES in GCM mode, storing the IV in front of the ciphertext
 * and Base64-encoding the whole. Every encrypt, decrypt and initCipher call fetches the key again
 * through getKey. getKey asks KeystoreAccessor for the key by alias, and below M also uses
 * RSACipher and a private preferences file named after the same alias.
 */
package fr.velbelor.sport.common.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM with the app's key. From Android M the key lives in the AndroidKeyStore; below it, a key
 * made here is kept in the preferences, wrapped by the keystore's RSA pair.
 */
public class AESCipher {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_ALIAS = "fr.velbelor.sport.secure";
    private static final String KEY_WRAPPED = "wrapped_key";
    /**
     * Length of the GCM IV in bytes; encrypt copies exactly this many bytes from cipher.getIV()
     * and decrypt splits off the same count, so the two sides agree on where the ciphertext
     * starts.
     */
    private static final int IV_LENGTH = 12;

    private final Context mContext;
    private final RSACipher mRsaCipher;
    private final KeystoreAccessor mKeystoreAccessor;

    public AESCipher(Context context, RSACipher rsaCipher, KeystoreAccessor keystoreAccessor) {
        this.mContext = context;
        this.mRsaCipher = rsaCipher;
        this.mKeystoreAccessor = keystoreAccessor;
    }

    /**
     * A cipher ready to encrypt with the app's key; it picks a fresh IV.
     */
    public Cipher initCipher() throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        return cipher;
    }

    /**
     * Base64 of the IV followed by the encrypted text.
     */
    public String encrypt(String plainText) throws GeneralSecurityException, IOException {
        Cipher cipher = initCipher();
        // doFinal appends the GCM authentication tag; with the 128-bit tag that decrypt expects, a
        // 5-byte text gives 21 bytes here and the stored payload holds 12 + 21 = 33 bytes.
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(cipher.getIV(), 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encryptedText) throws GeneralSecurityException, IOException {
        byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first IV_LENGTH bytes become the IV and the rest, tag included, is decrypted; a
        // changed byte or a different key makes doFinal throw a GeneralSecurityException rather
        // than return text.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private SecretKey getKey() throws GeneralSecurityException, IOException {
        // On M and later the keystore's AES key is returned directly and the preferences file is
        // not touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mKeystoreAccessor.getSecretKey(KEY_ALIAS);
        }
        SharedPreferences preferences = mContext.getSharedPreferences(KEY_ALIAS, Context.MODE_PRIVATE);
        KeyPair keyPair = mKeystoreAccessor.getKeyPair(mContext, KEY_ALIAS);
        String wrapped = preferences.getString(KEY_WRAPPED, null);
        // First use below M: a random 16-byte AES key is made, wrapped with the RSA public key and
        // saved with apply; later calls find the wrapped value and skip this block.
        if (wrapped == null) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            wrapped = Base64.encodeToString(mRsaCipher.encrypt(keyPair.getPublic(), key), Base64.NO_WRAP);
            preferences.edit().putString(KEY_WRAPPED, wrapped).apply();
        }
        // Each call unwraps the stored key again with the RSA private key, so only the wrapped
        // form is written to the preferences.
        return new SecretKeySpec(mRsaCipher.decrypt(keyPair.getPrivate(), Base64.decode(wrapped, Base64.NO_WRAP)), "AES");
    }
}
