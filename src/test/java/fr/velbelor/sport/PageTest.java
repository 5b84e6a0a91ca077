/*
 * Plays the callbacks that the WebView and the system send to the activity and checks how the app
 * responds. It covers which links stay in the page and which go to other apps, and when back goes
 * through the page history. It also covers how notification intents are routed, how the file
 * chooser asks for permissions and returns a choice, and the permission screen's settings dialog.
 * request builds a minimal main-frame GET request for the WebViewClient. browser builds a resolve
 * entry so that viewing a chosen URL has an activity to go to.
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** What the WebView and the system hand the app: page loads, links, back, push intents, files, settings. */
public class PageTest extends AppTestBase {

    /**
     * Main frame, user gesture, no redirect and no headers; only the URL varies. The HTTP error
     * test in ServerJobsTest also uses it.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Only package and class name are set, which is enough for the package manager shadow to list
     * an activity for the intent it is registered with.
     */
    private static ResolveInfo browser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        return browser;
    }

    @Test
    public void pageFinishedClearsSplashAndSendsDeviceReady() {
        startApp();
        shadowWebView().getWebViewClient().onPageFinished(webView(), res.getString(R.string.appUrl));
        String ready = awaitScript("deviceready");
        // The deviceready script carries the package version, and the splash fragment is gone from
        // the content container.
        assertTrue(ready.contains("\"packageVersion\":\"3.3.81\""));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.id_content));
    }

    @Test
    public void backStepsBackInHistoryOnlyWithoutOverlay() {
        startApp();
        shadowWebView().getWebViewClient().onPageFinished(webView(), res.getString(R.string.appUrl));
        awaitScript("deviceready");
        // canGoBack is forced true so that only the overlay decides whether goBack is called.
        shadowWebView().setCanGoBack(true);
        call("showSplashView", "{}");
        // While the splash is up, back leaves the history alone. After hideSplashView the same
        // press calls goBack once.
        activity.onBackPressed();
        assertEquals(0, shadowWebView().getGoBackInvocations());

        call("hideSplashView", "{}");
        activity.onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());
    }

    @Test
    public void telMailtoAndOtherSitesLeaveTheAppLinksOnItsDomainStay() {
        startApp();
        // A path under the app URL returns false, so the WebView loads it itself.
        assertFalse(shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), request(res.getString(R.string.appUrl) + "compte")));
        // Once an activity resolves the outside URL, shouldOverrideUrlLoading returns true and the
        // started intent carries that URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news")), browser());
        assertTrue(shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), request("https://example.org/news")));
        assertEquals(Uri.parse("https://example.org/news"), shadowOf(activity).getNextStartedActivity().getData());
        // tel: goes to ACTION_DIAL and mailto: to ACTION_SENDTO, both kept out of the WebView.
        assertTrue(shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), request("tel:0102030405")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), request("mailto:a@b.fr")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pushOpenedOnAppDomainGoesToThePageElsewhereToTheBrowser() {
        startApp();
        String pushUrl = res.getString(R.string.appUrl) + "promo";
        // For a URL on the app domain, the opened-notification action evaluates popUrlFromScheme
        // with slashes escaped as \/, the pushnotification tag and true, and also loads that URL.
        controller.newIntent(new Intent("action_notification_opened").putExtra("url", pushUrl));
        assertEquals("Wanapp.Plugins.popUrlFromScheme(\"" + pushUrl.replace("/", "\\/") + "\",\"pushnotification\",true);", shadowWebView().getLastEvaluatedJavascript());
        assertEquals(pushUrl, shadowWebView().getLastLoadedUrl());

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news")), browser());
        // The foreground variant of the action, with a URL off the domain, starts the resolving
        // activity instead.
        controller.newIntent(new Intent("ACTION_NOTIFICATION_OPENED_FOREGROUND").putExtra("url", "https://example.org/news"));
        assertEquals(Uri.parse("https://example.org/news"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void fileChooserAsksPermissionsThenReturnsTheChosenFile() {
        startApp();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The params argument is null; the chooser first asks for the camera and image-reading
        // permissions.
        shadowWebView().getWebChromeClient().onShowFileChooser(webView(), chosen::set, null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Answering request code 29 with both permissions granted starts a chooser for result that
        // wraps an ACTION_GET_CONTENT intent.
        activity.onRequestPermissionsResult(29, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The result intent's data becomes the single Uri handed to the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1")}, chosen.get());
    }

    @Test
    public void fileChooserRefusedGivesThePageNothing() {
        startApp();
        // Starting from an empty array shows that the null below was set by the callback after
        // both permissions were denied.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        shadowWebView().getWebChromeClient().onShowFileChooser(webView(), chosen::set, null);
        activity.onRequestPermissionsResult(29, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(chosen.get());
    }

    @Test
    public void permissionScreenButtonOffersTheSettings() {
        startApp();
        // The permission screen's activate button opens a dialog with the txt_msg_permis text.
        // idle after its positive click lets the settings screen start.
        activity.findViewById(R.id.activate_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(res.getString(R.string.txt_msg_permis), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
