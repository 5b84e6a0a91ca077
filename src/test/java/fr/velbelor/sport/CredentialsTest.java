/*
 * Checks how saved login details are stored, returned and released through biometrics.
 * saveCredentials keeps them in the SecureStorage preferences without plain text, and
 * getLoginCredentials returns only the login. After the page finishes loading, both login and
 * password reach it in a setcredentials script. Fingerprint prompts are played through
 * BiometricPromptPlayer, and encrypt and decrypt round-trip a value keyed by a date of birth.
 * Values written under the old preference names are moved into the new storage on start.
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.biometric.BiometricPromptPlayer;

import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyStore;

import javax.crypto.Cipher;

import fr.velbelor.sport.common.migration.CredentialsMigrationHelper;
import fr.velbelor.sport.common.migration.CredentialsService;

/** Remember-me, fingerprint, encrypt/decrypt and the old credentials. */
public class CredentialsTest extends AppTestBase {

    /**
     * Shared save payload; its dateOfBirth is what a successful fingerprint check hands back with
     * the login.
     */
    private static final String SAVE = "{\"login\":\"bob@mail.fr\",\"password\":\"s3cret\",\"dateOfBirth\":\"01/02/1990\"}";

    /**
     * Finishes the page load, waits for deviceready and returns the last evaluated script, which
     * shows whether credentials were pushed after it.
     */
    private String pageReady() {
        shadowWebView().getWebViewClient().onPageFinished(webView(), res.getString(R.string.appUrl));
        awaitScript("deviceready");
        return shadowWebView().getLastEvaluatedJavascript();
    }

    /**
     * Waits 300 ms, then reports whether the latest script names this callback id in single
     * quotes. False means no answer came in that time.
     */
    private boolean answered(String callbackId) throws InterruptedException {
        settle(300);
        return String.valueOf(shadowWebView().getLastEvaluatedJavascript()).contains("'" + callbackId + "'");
    }

    @Test
    public void savedCredentialsAreKeptEncryptedAndHandedToThePage() throws Exception {
        startApp();
        // Before anything is saved, getLoginCredentials sends no answer at all rather than an
        // empty one.
        assertFalse(answered(call("getLoginCredentials", "{}")));
        callAndAnswer("saveCredentials", SAVE);
        // getAll().toString() dumps every stored entry, so the check fails if the login or
        // password appear anywhere in plain text.
        String stored = app.getSharedPreferences("SecureStorage", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("bob@mail.fr") || stored.contains("s3cret"));
        // Only the login comes back to this call; the password is not part of the answer.
        assertTrue(callAndAnswer("getLoginCredentials", "{}").endsWith("{\"login\":\"bob@mail.fr\"})"));

        pageReady();
        // The password reaches the page only in the setcredentials script sent after the load.
        String handed = awaitScript("setcredentials");
        assertTrue(handed, handed.contains("\"login\":\"bob@mail.fr\"") && handed.contains("\"password\":\"s3cret\""));
    }

    @Test
    public void resetRemovesOnlyTheNamedValues() {
        startApp();
        callAndAnswer("saveCredentials", SAVE);
        // With only password set to true, the login is still returned. With no password left, the
        // next load pushes no setcredentials script.
        callAndAnswer("resetCredentials", "{\"password\":true}");
        assertTrue(callAndAnswer("getLoginCredentials", "{}").endsWith("{\"login\":\"bob@mail.fr\"})"));
        assertFalse(pageReady().contains("setcredentials"));
    }

    @Test
    public void fingerprintCapabilities() {
        startApp();
        // Turning on the fingerprint feature makes the availability checks answer true, while face
        // and iris stay false.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        assertTrue(callAndAnswer("isAuthenticationAvailable", "{}").contains("{\"state\":true}"));
        assertTrue(callAndAnswer("hasEnrolledFingerprints", "{}").contains("{\"state\":true}"));
        assertTrue(callAndAnswer("isHardwareFingerprintDetected", "{}").contains("{\"state\":true}"));
        assertTrue(callAndAnswer("isFingerPrint", "{}").contains("{\"state\":true}"));
        assertTrue(callAndAnswer("isFaceID", "{}").contains("{\"state\":false}"));
        assertTrue(callAndAnswer("isIris", "{}").contains("{\"state\":false}"));
    }

    @Test
    public void verifyFingerprintAnswersWithTheCredentialsOnSuccess() throws Exception {
        startApp();
        // Granting the fingerprint permission lets verifyFingerprint add the biometric fragment
        // looked up by its tag below.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        callAndAnswer("saveCredentials", SAVE);
        call("verifyFingerprint", "{\"returnCredentials\":true}");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));

        BiometricPromptPlayer.succeed(activity);
        // The pattern strips everything up to 'success', and the final parenthesis, leaving the
        // answer's JSON, whose data object holds the saved details including the date of birth.
        JSONObject data = new JSONObject(awaitScript("\"state\":true").replaceAll("^.*'success',|\\)$", ""));
        assertEquals("bob@mail.fr", data.getJSONObject("data").getString("login"));
        assertEquals("01/02/1990", data.getJSONObject("data").getString("dateOfBirth"));
        // cancelFingerprint after a finished prompt still answers state true.
        assertTrue(callAndAnswer("cancelFingerprint", "{}").contains("{\"state\":true}"));
    }

    @Test
    public void verifyFingerprintFailureAndErrorAnswerFalse() {
        startApp();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        call("verifyFingerprint", "{}");
        // A failed attempt answers false at once. A later error answers false again, carrying its
        // code as a string and its text.
        BiometricPromptPlayer.fail(activity);
        assertTrue(awaitScript("success").endsWith("{\"state\":false})"));
        BiometricPromptPlayer.error(activity, 7, "Trop de tentatives");
        String error = awaitScript("success");
        assertTrue(error, error.contains("\"state\":false") && error.contains("\"errorCode\":\"7\"") && error.contains("\"errorText\":\"Trop de tentatives\""));
    }

    @Test
    public void encryptThenDecryptWithTheDateOfBirthKey() throws Exception {
        startApp();
        // The encrypted value is read from the answer's JSON after the callback wrapper is
        // stripped. trim drops any surrounding whitespace before the value is sent back.
        String encrypted = new JSONObject(callAndAnswer("encrypt", "{\"pwfkrd\":\"1234\",\"dateOfBirth\":\"01/02/1990\"}")
                .replaceAll("^.*'success',|\\)$", "")).getString("encrypted");
        String decrypted = callAndAnswer("decrypt", "{\"pwfkrd\":\"" + encrypted.trim() + "\",\"dateOfBirth\":\"01/02/1990\"}");
        assertTrue(decrypted, decrypted.endsWith("{\"decrypted\":\"31323334\"})"));

        // With day and month swapped the key differs, and this decrypt is expected to get no
        // answer.
        String callbackId = call("decrypt", "{\"pwfkrd\":\"" + encrypted.trim() + "\",\"dateOfBirth\":\"02/01/1990\"}");
        assertFalse(answered(callbackId));
    }

    @Test
    public void oldCredentialsMoveIntoSecureStorageOnce() throws Exception {
        // The old values are encrypted with the public key of the service's key entry, using RSA
        // with PKCS1 padding, and stored in Base64 under the old names before the app starts.
        KeyStore.PrivateKeyEntry key = new CredentialsService(app).getPrivateKeyEntry();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key.getCertificate().getPublicKey());
        String login = Base64.encodeToString(cipher.doFinal("old@mail.fr".getBytes()), Base64.DEFAULT);
        String password = Base64.encodeToString(cipher.doFinal("oldpw".getBytes()), Base64.DEFAULT);
        app.getSharedPreferences(CredentialsMigrationHelper.VELBELOR_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CredentialsMigrationHelper.VELBELOR_SPS_LOGIN, login)
                .putString(CredentialsMigrationHelper.VELBELOR_SPS_PASSWORD, password).commit();

        // The app starts only after the old values are written, so the move happens during this
        // start.
        startApp();
        pageReady();
        String handed = awaitScript("setcredentials");
        assertTrue(handed, handed.contains("\"login\":\"old@mail.fr\"") && handed.contains("\"password\":\"oldpw\""));
        // After the move the old preference file is empty, and the login is served from the new
        // storage.
        assertTrue(app.getSharedPreferences(CredentialsMigrationHelper.VELBELOR_PREFERENCES, Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(callAndAnswer("getLoginCredentials", "{}").endsWith("{\"login\":\"old@mail.fr\"})"));
    }
}
