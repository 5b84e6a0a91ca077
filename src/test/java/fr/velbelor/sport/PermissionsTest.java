/*
 * Checks the page's permission actions. They take names such as CAMERA and the tests expect one
 * answer entry per name, in the given order: granted, denied or an empty string.
 * checkDevicePermissions asks the system and answers from the request result, while
 * getDevicePermissions reads the current state. The push notification pair either asks for
 * POST_NOTIFICATIONS or opens the notification settings.
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;

/** The permissions plugin. */
public class PermissionsTest extends AppTestBase {

    @Test
    public void checkDevicePermissionsAsksThenAnswersEachIdInOrder() {
        startApp();
        // FOO matches no permission and is not asked for, so four names lead to three requested
        // Android permissions.
        String callbackId = call("checkDevicePermissions", "{\"permissions\":[\"CAMERA\",\"FOO\",\"LOCATION_PRECISE_ACCESS\",\"PHONE_CALL\"]}");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE}, asked);

        // The system leaves CALL_PHONE out of its answer.
        activity.onRequestPermissionsResult(445, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Answers keep the page's order: FOO and the CALL_PHONE left out of the result both answer
        // an empty string.
        String answer = awaitScript("'" + callbackId + "'");
        assertTrue(answer, answer.endsWith("{\"permissions\":[\"granted\",\"\",\"denied\",\"\"]})"));
    }

    @Test
    public void getDevicePermissionsReportsGrantedDeniedAndUndeclared() {
        startApp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // STORAGE_READ_NEW, not granted, answers denied, while MICROPHONE and FOO answer an empty
        // string.
        String answer = callAndAnswer("getDevicePermissions", "{\"permissions\":[\"CAMERA\",\"STORAGE_READ_NEW\",\"MICROPHONE\",\"FOO\"]}");
        assertTrue(answer, answer.endsWith("{\"permissions\":[\"granted\",\"denied\",\"\",\"\"]})"));
    }

    @Test
    public void pushNotificationPermissionAskedThenAnswered() {
        startApp();
        assertTrue(callAndAnswer("getPushNotificationPermissions", "{}").contains("{\"notification_permission\":false}"));

        // With fromLogin true the system prompt is used, and its result under code 501 sets
        // notification_permission.
        String callbackId = call("askPushNotificationPermissions", "{\"fromLogin\":true}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(501, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(awaitScript("'" + callbackId + "'").contains("{\"notification_permission\":true}"));

        // The user dismisses the prompt: the system answers with empty arrays.
        callbackId = call("askPushNotificationPermissions", "{\"fromLogin\":true}");
        activity.onRequestPermissionsResult(501, new String[0], new int[0]);
        // Empty arrays answer false, the same as a refusal.
        assertTrue(awaitScript("'" + callbackId + "'").contains("{\"notification_permission\":false}"));
    }

    @Test
    public void pushNotificationPermissionOutsideLoginOpensSettings() {
        startApp();
        // With fromLogin false no prompt is shown; the app's notification settings screen is
        // started instead.
        call("askPushNotificationPermissions", "{\"fromLogin\":false}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
