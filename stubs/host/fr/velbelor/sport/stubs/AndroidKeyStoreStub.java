/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have. Keys are kept in
 * memory: the "AndroidKeyStore" key store, its AES key generator and RSA key pair generator, and
 * the "AndroidKeyStoreBCWorkaround" RSA cipher. The README's start and the tests register it; the
 * app never does.
 */
package fr.velbelor.sport.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStub {

    private AndroidKeyStoreStub() {
    }

    /** Installs a new, empty key store under both provider names. */
    public static void register() {
        Map<String, Object[]> entries = new ConcurrentHashMap<>();
        StubProvider keyStore = new StubProvider("AndroidKeyStore")
                .add("KeyStore", "AndroidKeyStore", () -> new Store(entries))
                .add("KeyGenerator", "AES", () -> new AesGenerator(entries))
                .add("KeyPairGenerator", "RSA", () -> new RsaGenerator(entries));
        StubProvider workaround = new StubProvider("AndroidKeyStoreBCWorkaround")
                .add("Cipher", "RSA/ECB/PKCS1Padding", RsaCipher::new);
        for (Provider provider : new Provider[]{keyStore, workaround}) {
            Security.removeProvider(provider.getName());
            Security.addProvider(provider);
        }
    }

    private static final class StubProvider extends Provider {
        StubProvider(String name) {
            super(name, "1.0", name + " stand-in");
        }

        StubProvider add(String type, String algorithm, Supplier<Object> spi) {
            putService(new Service(this, type, algorithm, algorithm, null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return spi.get();
                }
            });
            return this;
        }
    }

    /** Entries are {key} for a secret key and {private key, certificate} for a key pair. */
    private static final class Store extends KeyStoreSpi {
        private final Map<String, Object[]> entries;

        Store(Map<String, Object[]> entries) {
            this.entries = entries;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = entries.get(alias);
            return entry == null ? null : (Key) entry[0];
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object[] entry = entries.get(alias);
            if (entry == null) {
                return null;
            }
            return entry.length < 2 ? new KeyStore.SecretKeyEntry((SecretKey) entry[0])
                    : new KeyStore.PrivateKeyEntry((PrivateKey) entry[0], new Certificate[]{(Certificate) entry[1]});
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object[] entry = entries.get(alias);
            return entry == null || entry.length < 2 ? null : (Certificate) entry[1];
        }

        /**
         * Always null in this stub, unlike the Android key store, which gives a date for an entry
         * it holds.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, chain == null ? new Object[]{key} : new Object[]{key, chain[0]});
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not kept");
        }

        /**
         * Throws in this stub, unlike the Android key store, which keeps a trusted certificate
         * entry under an alias; for the same reason engineIsCertificateEntry here is always false.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates alone are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store lives in memory");
        }

        /**
         * The stream and password are ignored in this stub, unlike the Android key store, which
         * refuses a non-null stream with an IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // nothing to read: the entries are in memory
        }
    }

    private static final class AesGenerator extends KeyGeneratorSpi {
        private final Map<String, Object[]> entries;
        private KeyGenParameterSpec spec;

        AesGenerator(Map<String, Object[]> entries) {
            this.entries = entries;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // A spec without a key size gives a 256-bit key in this stub, whereas the Android
                // key store defaults AES to 128 bits.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                // The key comes from the JDK, so getEncoded yields its raw bytes, unlike an
                // Android key store key, whose material stays in the key store; purposes, block
                // modes and paddings from the spec are neither kept nor enforced here.
                SecretKey key = generator.generateKey();
                entries.put(spec.getKeystoreAlias(), new Object[]{key});
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class RsaGenerator extends KeyPairGeneratorSpi {
        private final Map<String, Object[]> entries;
        private String alias;
        private int keySize = 2048;

        RsaGenerator(Map<String, Object[]> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("a key spec with an alias is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                // A spec without a key size reports -1, which becomes 1024 bits in this stub for
                // either spec type, whereas the Android key store defaults RSA to 2048 bits.
                keySize = Math.max(((KeyPairGeneratorSpec) params).getKeySize(), 1024);
            } else if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
                keySize = Math.max(((KeyGenParameterSpec) params).getKeySize(), 1024);
            } else {
                throw new InvalidAlgorithmParameterException("a key spec with an alias is needed");
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                entries.put(alias, new Object[]{pair.getPrivate(), new PublicKeyCertificate(pair.getPublic())});
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The certificate of a key pair: it carries the public key and is signed by nobody. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            // The Android key store gives a new key pair a self-signed X509Certificate; this one
            // is not an X509Certificate, encodes to the bare public key, and throws on every
            // verify.
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("the stand-in certificate is not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("the stand-in certificate is not signed");
        }

        @Override
        public String toString() {
            return "stand-in certificate for " + publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    /** RSA/ECB/PKCS1Padding with the keys above, done by the JDK's own cipher. */
    private static final class RsaCipher extends CipherSpi {
        private final Cipher cipher;

        RsaCipher() {
            try {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineSetMode(String mode) {
            // fixed by the transformation
        }

        @Override
        protected void engineSetPadding(String padding) {
            // fixed by the transformation
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
