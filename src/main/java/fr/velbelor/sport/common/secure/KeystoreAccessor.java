/*
 * Looks up or creates keys in the AndroidKeyStore under a caller-chosen alias: an AES key
 * restricted to GCM through getSecretKey, or an RSA pair through getKeyPair. Each call loads a new
 * KeyStore instance, checks the alias and generates only when the alias is absent. Generation with
 * the keystore provider stores the key itself, so there is no separate save step.
 */
package fr.velbelor.sport.common.secure;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Keys held by the device's AndroidKeyStore, made under their alias on first use.
 */
public class KeystoreAccessor {

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // AndroidKeyStore takes no input stream, but load(null) must still run before
        // containsAlias or getKey work.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * An AES key for AES/GCM/NoPadding (Android M and later).
     */
    public SecretKey getSecretKey(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = getKeyStore();
        if (keyStore.containsAlias(alias)) {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // The key allows only GCM with no padding, matching AESCipher's "AES/GCM/NoPadding"; a
        // cipher in any other mode fails at init with this key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * An RSA key pair, for the Android versions whose keystore holds no AES key.
     */
    public KeyPair getKeyPair(Context context, String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = getKeyStore();
        if (!keyStore.containsAlias(alias)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate that the pair needs is valid from now until thirty years
            // on, with serial number one and subject "CN=" plus the alias.
            end.add(Calendar.YEAR, 30);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            // A new pair comes straight from the generator; otherwise the stored private key entry
            // is read and its public key taken from the entry's certificate.
            return generator.generateKeyPair();
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        return new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
    }
}
