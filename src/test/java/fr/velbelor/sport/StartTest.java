/*
 * Checks the state right after the app starts: the splash fragment fills the content container,
 * the web view has loaded the configured app URL with JavaScript on, and a WAJsBridge is exposed
 * to pages under the name "Android".
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fr.velbelor.sport.bridge.WAJsBridge;
import fr.velbelor.sport.views.fragments.SplashFragment;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsSplashLoadsAppUrlAndRegistersBridge() {
        startApp();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof SplashFragment);
        assertEquals(res.getString(R.string.appUrl), shadowWebView().getLastLoadedUrl());
        assertTrue(shadowWebView().getJavascriptInterface("Android") instanceof WAJsBridge);
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        // Only the prefix is compared, so whatever follows the app name, version and space may
        // vary.
        assertTrue(webView().getSettings().getUserAgentString().startsWith("Velbelor Sport Mobile/3.3.81 "));
    }
}
