/*
 * Drives the BiometricPrompt callback by hand: it fetches the BiometricViewModel from the
 * activity's ViewModel store and calls its client callback to report a success with a biometric
 * result type, a failed attempt, or an error with its code and text. A prompt must already have
 * been shown in that activity, because the callback comes from the prompt's view model.
 */
package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/** Plays the user at the biometric prompt shown in the activity (Robolectric has no sensor). */
public final class BiometricPromptPlayer {

    private BiometricPromptPlayer() {
    }

    private static BiometricPrompt.AuthenticationCallback callback(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(BiometricViewModel.class).getClientCallback();
    }

    public static void succeed(FragmentActivity activity) {
        callback(activity).onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }

    public static void fail(FragmentActivity activity) {
        callback(activity).onAuthenticationFailed();
    }

    public static void error(FragmentActivity activity, int code, String text) {
        callback(activity).onAuthenticationError(code, text);
    }
}
