/*
 * Calls the app's bridge methods by name with JSON arguments through callAndAnswer and checks both
 * the answer text and the effects on the window, the web view, started intents, system services
 * and logs. Every test but the bitmap one starts the app first. Robolectric shadows expose what
 * Android keeps inside, such as loaded URLs, reload counts, started activities and requested
 * permissions. For sharing, the sharedIntent helper unwraps the chooser intent; the image share
 * also goes through the permission request and its result.
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import fr.velbelor.sport.common.utils.Constants;

/** The status bar and utils plugins. */
public class UtilsTest extends AppTestBase {

    /**
     * Skips started activities until the chooser, since other intents may have been started before
     * the share, and returns the intent wrapped in it; if no chooser was started,
     * getNextStartedActivity gives null and the loop throws a NullPointerException.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void resizedBitmapAtItsOwnSizeStaysUsable() {
        // copy with false gives an immutable bitmap; resizing it to its own 4 by 4 size must still
        // return a bitmap that is not recycled.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(Constants.resizedBitmap(bitmap, 4, 4).isRecycled());
    }

    @Test
    public void statusBarHideShowColourAndVisibility() {
        startApp();
        callAndAnswer("hideStatusBar", "{}");
        // hideStatusBar must set FLAG_FULLSCREEN on the window, and the visibility query then
        // answers hidden.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(callAndAnswer("getStatusBarVisibility", "{}").contains("{\"state\":\"hidden\"}"));
        callAndAnswer("showStatusBar", "{}");
        assertTrue(callAndAnswer("getStatusBarVisibility", "{}").contains("{\"state\":\"visible\"}"));

        callAndAnswer("setStatusBarColor", "{\"bgColor\":\"#112233\",\"tintColor\":\"dark\"}");
        // "#112233" becomes the opaque ARGB colour 0xFF112233; the "dark" tint sets
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark icons, and "light" clears it.
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        callAndAnswer("setStatusBarColor", "{\"bgColor\":\"#FFFFFF\",\"tintColor\":\"light\"}");
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void loadReloadClearCacheVibrateReviewAndOrientation() {
        startApp();
        String page = res.getString(R.string.appUrl) + "sport";
        callAndAnswer("loadURL", "{\"url\":\"" + page + "\"}");
        assertEquals(page, shadowWebView().getLastLoadedUrl());

        // The log is cleared so that the first FirebaseAnalytics entry read below can only come
        // from reloadApp.
        ShadowLog.clear();
        callAndAnswer("reloadApp", "{}");
        assertEquals(1, shadowWebView().getReloadInvocations());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("reloadApp"));

        callAndAnswer("clearCache", "{}");
        assertTrue(shadowWebView().wasClearCacheCalled());

        callAndAnswer("vibrateAction", "{}");
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).isVibrating());

        assertTrue(callAndAnswer("isDarkMode", "{}").contains("{\"dark_mode\":false}"));
        callAndAnswer("review", "{}");
        // review must start an activity for the app's store page URI.
        assertEquals(Uri.parse("market://details?id=fr.velbelor.sport"), shadowOf(activity).getNextStartedActivity().getData());

        // A known orientation answers true and is applied; an unknown value such as "upside"
        // answers false and resets the requested orientation to unspecified.
        assertTrue(callAndAnswer("rotateActivity", "{\"orientation\":\"landscape\"}").contains("{\"orientation\":true}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(callAndAnswer("rotateActivity", "{\"orientation\":\"upside\"}").contains("{\"orientation\":false}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void appInfoAndAppsFlyerInfo() {
        startApp();
        String info = callAndAnswer("getAppInfo", "{}");
        // The answer escapes each "/" as "\/", so the expected rootUrl text is built with the same
        // escaping.
        assertTrue(info.contains("\"rootUrl\":\"" + res.getString(R.string.appUrl).replace("/", "\\/") + "\""));
        assertTrue(info.contains("\"packageVersion\":\"3.3.81\""));
        assertTrue(info.contains("{\"id\":\"fingerprint\",\"version\":\"2.1.0\"}"));
        String appsFlyer = callAndAnswer("getAppsFlyerInfo", "{}");
        // appsflyerId must be a non-empty string, while advertiseId only has to be present and may
        // be empty.
        assertTrue(appsFlyer, appsFlyer.matches(".*\"appsflyerId\":\"[^\"]+\".*") && appsFlyer.contains("\"advertiseId\":\""));
    }

    @Test
    public void shareTextAndUrl() {
        startApp();
        callAndAnswer("shareAction", "{\"text\":\"Mon pari\",\"url\":\"https://example.org/p\"}");
        Intent shared = sharedIntent();
        assertEquals("text/plain", shared.getType());
        // Text and URL are joined with a single space into EXTRA_TEXT.
        assertEquals("Mon pari https://example.org/p", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageWaitsForGalleryPermissionThenShares() {
        startApp();
        // Four bytes suffice as image data; NO_WRAP keeps the Base64 free of line breaks so it
        // fits inside the JSON string.
        String image = Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Base64.NO_WRAP);
        callAndAnswer("shareAction", "{\"imageDataURL\":\"data:image/png;base64," + image + "\"}");
        // An image share first asks for READ_MEDIA_IMAGES; the started activities are then cleared
        // so sharedIntent can only find a chooser started after the grant.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The permission is granted on the application and then reported to the activity with
        // request code 500; the test waits for "success" before reading the chooser.
        activity.onRequestPermissionsResult(500, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitScript("success");
        Intent shared = sharedIntent();
        assertEquals("image/*", shared.getType());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image must go out as a content URI of the app's file provider authority.
        assertEquals("fr.velbelor.sport.controllers.fileProvider", stream.getAuthority());
        assertNotNull(stream);
    }

    @Test
    public void fullScreenVideoShownAndLeftByThePage() {
        startApp();
        View video = new View(activity);
        WebChromeClient.CustomViewCallback callback = () -> { };
        // A page asking for full-screen video is simulated by calling onShowCustomView on the web
        // view's chrome client with a plain view and an empty callback.
        shadowWebView().getWebChromeClient().onShowCustomView(video, callback);
        FrameLayout container = activity.findViewById(R.id.id_content);
        // While full screen, the web view is hidden and the video view sits in the content
        // container.
        assertEquals(View.GONE, webView().getVisibility());
        assertEquals(container, video.getParent());

        callAndAnswer("onLeaveFullscreenAction", "{}");
        // Leaving full screen must show the web view again and detach the video view.
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(null, video.getParent());
    }
}
