/*
 * Drives the app's JavaScript bridge by action name with a JSON argument, then checks the result
 * in the answer script, the activity's fragments, the started intents or the log. pageFinished
 * plays the WebView's load-complete callback and waits for the deviceready script. The splash test
 * needs that step before it shows and hides its own splash.
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import fr.velbelor.sport.views.fragments.SplashFragment;

/** The page's calls through the bridge: dispatch, splash, network and browser. */
public class BridgeTest extends AppTestBase {

    private void pageFinished() {
        shadowWebView().getWebViewClient().onPageFinished(webView(), res.getString(R.string.appUrl));
        awaitScript("deviceready");
    }

    @Test
    public void unknownOrFailingActionGoesToOnErrorBridge() {
        startApp();
        // Clearing the log first means the count below sees only the two calls made here.
        ShadowLog.clear();
        call("noSuchAction", "{}");
        call("rotateActivity", "{}");
        // Other lines under the tag are filtered out, so each of the two calls, the unknown name
        // and rotateActivity with an empty object, must log exactly one onErrorBridge entry.
        long errors = ShadowLog.getLogsForTag("WAAPPLICATION").stream().filter(l -> "onErrorBridge".equals(l.msg)).count();
        assertEquals(2, errors);
    }

    @Test
    public void splashShowsWithOrWithoutSpinnerAndHides() {
        startApp();
        pageFinished();
        // After the page finishes the content container is empty, so the splash found later is the
        // one this call added.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.id_content));

        call("showSplashView", "{\"showSpinner\":false}");
        // idle lets the fragment transaction commit before the container is looked up.
        idle();
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.id_content);
        // With showSpinner false the progress view still exists but is INVISIBLE.
        assertEquals(View.INVISIBLE, splash.getView().findViewById(R.id.id_progress).getVisibility());
        assertTrue(activity.getWAMainViewController().isSplashShown());

        call("hideSplashView", "{}");
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.id_content));
    }

    @Test
    public void networkStateAndType() {
        startApp();
        assertTrue(callAndAnswer("isConnected", "{}").endsWith(",{\"state\":true})"));
        // The pattern accepts either WIFI or CELLULAR, so the check does not depend on which
        // network kind is reported.
        assertTrue(callAndAnswer("getConnectionType", "{}").matches(".*\\{\"type\":\"(WIFI|CELLULAR)\"\\}\\)"));
    }

    @Test
    public void openInBrowser() {
        startApp();
        callAndAnswer("openInBrowser", "{\"url\":\"https://example.org/\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());

        // A URL that no installed app handles is dropped, and the app goes on.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes starting an intent that nothing resolves fail. The
        // scheme-less URL goes down that path, and a later answer to isConnected shows the bridge
        // still responds.
        callAndAnswer("openInBrowser", "{\"url\":\"example.org\"}");
        assertTrue(callAndAnswer("isConnected", "{}").endsWith(",{\"state\":true})"));
    }
}
