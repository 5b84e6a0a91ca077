/*
 * Exercises work that depends on the network: the geo-IP check, reconnecting after an offline
 * start, and event tracking. The geo-IP check can cover the page with a geo screen or an offline
 * screen, and overlays are found by their fragment tags. restartServer replaces the shared server
 * with one that answers for a given key and caller country. recheckWithOperator changes the mobile
 * operator code, then pauses and resumes the activity, which the tests use to run a new check.
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebResourceResponse;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import fr.velbelor.sport.managers.GeoIPManager;
import fr.velbelor.sport.stubs.StubServer;
import fr.velbelor.sport.views.activities.GeoIPFragment;
import fr.velbelor.sport.views.activities.OfflineFragment;

/** Geo-IP gate, offline screen and tracking, against the stand-in server. */
public class ServerJobsTest extends AppTestBase {

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The new server listens on port 8765 and serves the version file and files directory under
     * dataDir; only the geo-IP key and the callers' country vary.
     */
    private void restartServer(String geoipKey, String callersCountry) throws Exception {
        server.stop();
        server = new StubServer(8765, geoipKey, res.getString(R.string.stsApiKey), callersCountry, dataDir.resolve("version.json"), dataDir.resolve("files"));
        server.start();
    }

    /** Sets the mobile network's operator code (country code first), then the app checks again. */
    private void recheckWithOperator(String operator) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperator(operator);
        controller.pause().resume();
    }

    private Object overlay(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void grantedCheckLeavesTheWebAppVisible() {
        // The stored device IP is cleared first so that the wait below ends only once this start
        // has set it.
        GeoIPManager.setIpDevice(null);
        startApp();
        waitFor(() -> GeoIPManager.getIpDevice() != null);
        idle();
        assertEquals("127.0.0.1", GeoIPManager.getIpDevice());
        // A granted check leaves neither overlay in place.
        assertNull(overlay("tag_segment_geoloc"));
        assertNull(overlay("tag_segment_offline"));
    }

    @Test
    public void geoScreenFollowsTheCountryOfEachCheck() throws Exception {
        // With the app's own key and callers reported as de, the check refuses and the geo screen
        // is added.
        restartServer(res.getString(R.string.geoipApiKey), "de");
        startApp();
        settle(1000);
        assertTrue(overlay("tag_segment_geoloc") instanceof GeoIPFragment);

        // A malformed code makes the server fail with 500, which counts as granted: the screen goes and the app reloads.
        int reloads = shadowWebView().getReloadInvocations();
        recheckWithOperator("abcde");
        waitFor(() -> overlay("tag_segment_geoloc") == null);
        // Removing the screen also reloads the WebView exactly once.
        assertEquals(reloads + 1, shadowWebView().getReloadInvocations());

        // The first operator code brings the geo screen back and the second clears it again, each
        // through a pause and resume.
        recheckWithOperator("310260");
        waitFor(() -> overlay("tag_segment_geoloc") instanceof GeoIPFragment);
        recheckWithOperator("20801");
        waitFor(() -> overlay("tag_segment_geoloc") == null);
    }

    @Test
    public void refusedCheckShowsOfflineScreen() throws Exception {
        // A server key that differs from the app's geo key ends in the offline screen rather than
        // the geo screen.
        restartServer("another-key", "fr");
        startApp();
        waitFor(() -> overlay("tag_segment_offline") instanceof OfflineFragment);
    }

    @Test
    public void httpErrorsOnTheAppUrlShowOneGeoScreenUntilAGrantedCheck() throws Exception {
        startApp();
        settle(1000);
        // Two errors before the main looper runs again must still add a single screen.
        for (int i = 0; i < 2; i++) {
            shadowWebView().getWebViewClient().onReceivedHttpError(webView(), PageTest.request(res.getString(R.string.appUrl)),
                    new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null));
        }
        idle();
        // A single geo fragment is found by its tag. Resuming runs a new check against the default
        // server, which removes it.
        assertTrue(overlay("tag_segment_geoloc") instanceof GeoIPFragment);
        controller.pause().resume();
        waitFor(() -> overlay("tag_segment_geoloc") == null);
    }

    @Test
    public void offlineStartRetryAndPageFinishedOnline() {
        // With no active network at start, the offline screen is shown.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        startApp();
        assertTrue(overlay("tag_segment_offline") instanceof OfflineFragment);
        Button retry = activity.findViewById(R.id.retry_button);
        retry.performClick();
        // Retrying while still offline switches the button to the in-progress text and keeps the
        // screen.
        waitFor(() -> res.getString(R.string.offline_retry_process).contentEquals(retry.getText()));
        assertTrue(overlay("tag_segment_offline") instanceof OfflineFragment);

        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the app send networkchanged with state true. The
        // overlay goes only after the page finishes loading again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitScript("networkchanged', {detail: {state: true}}");
        shadowWebView().getWebViewClient().onPageFinished(webView(), res.getString(R.string.appUrl));
        idle();
        assertNull(overlay("tag_segment_offline"));
    }

    @Test
    public void trackEventsReachAppsFlyerServerAndFirebase() {
        ShadowLog.clear();
        startApp();
        // The first analytics log entry holds the main view's screen name, logged at start.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("screen_name=/main_view"));

        // The frId set here comes back as customer_user_id in the tracked event, together with the
        // bundle id.
        callAndAnswer("setFrId", "{\"frId\":\"FR42\"}");
        callAndAnswer("trackEvent", "{\"eventName\":\"af_login\",\"eventValue\":\"ok\"}");
        waitFor(() -> !server.getAnalyticsEvents().isEmpty());
        String event = server.getAnalyticsEvents().get(0);
        assertTrue(event, event.contains("\"eventName\":\"af_login\"") && event.contains("\"eventValue\":\"ok\"")
                && event.contains("\"customer_user_id\":\"FR42\"") && event.contains("\"bundle_id\":\"fr.velbelor.sport\""));

        // DEPOSIT_DONE is logged once as a purchase carrying its amount, while the unknown event
        // name is not logged at all.
        callAndAnswer("trackFirebaseEvent", "{\"eventName\":\"DEPOSIT_DONE\",\"eventValue\":{\"amount\":\"10\"}}");
        callAndAnswer("trackFirebaseEvent", "{\"eventName\":\"UNKNOWN\"}");
        long purchases = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("purchase ") && l.msg.contains("amount=10")).count();
        assertEquals(1, purchases);
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("UNKNOWN")));
    }
}
