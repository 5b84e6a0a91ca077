/*
 * Checks the keyboard, pull-to-refresh and push actions, and checks that plugins still answer once
 * the activity is recreated. The keyboard test resizes the root view and calls the main view
 * controller's layout listener to see which height changes count as a keyboard. The refresh test
 * drives the SwipeRefreshLayout from the page and from the controller's refresh callback.
 */
package fr.velbelor.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.urbanairship.UAirship;

import org.junit.Test;

/** The keyboard, pull-to-refresh and push plugins. */
public class PluginsTest extends AppTestBase {

    @Test
    public void keyboardOpenCloseStateAndEvents() {
        startApp();
        callAndAnswer("openKeyBoard", "{}");
        // Opening and closing through the bridge sets the state read back by getStateKeyBoard
        // without any layout change.
        assertTrue(callAndAnswer("getStateKeyBoard", "{}").contains("{\"state\":\"opened\"}"));
        callAndAnswer("closeKeyBoard", "{}");
        assertTrue(callAndAnswer("getStateKeyBoard", "{}").contains("{\"state\":\"closed\"}"));

        View root = webView().getRootView();
        int height = root.getHeight();
        // A navigation bar's height is no keyboard.
        root.layout(0, 0, root.getWidth(), height + 48);
        activity.getWAMainViewController().onGlobalLayout();
        idle();
        // A 48 pixel growth sends no keyboarddidshow, a 600 pixel one does, and going back to the
        // first height sends keyboarddidhide.
        assertFalse(shadowWebView().getLastEvaluatedJavascript().contains("keyboarddidshow"));
        root.layout(0, 0, root.getWidth(), height + 600);
        activity.getWAMainViewController().onGlobalLayout();
        awaitScript("keyboarddidshow");
        root.layout(0, 0, root.getWidth(), height);
        activity.getWAMainViewController().onGlobalLayout();
        awaitScript("keyboarddidhide");
    }

    @Test
    public void pluginsServeTheActivityRecreatedAfterRotation() {
        startApp();
        callAndAnswer("openKeyBoard", "{}");
        callAndAnswer("isAuthenticationAvailable", "{}");
        callAndAnswer("getDevicePermissions", "{\"permissions\":[\"CAMERA\"]}");
        // recreate builds a new activity, so the field is refetched. The answers after it must
        // come from that instance, and the keyboard state opened before reads closed again.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(callAndAnswer("getStateKeyBoard", "{}").contains("{\"state\":\"closed\"}"));
        assertTrue(callAndAnswer("isAuthenticationAvailable", "{}").contains("{\"state\":true}"));
        String callbackId = call("checkDevicePermissions", "{\"permissions\":[\"MICROPHONE\"]}");
        // Result 0 is PERMISSION_GRANTED, so the single MICROPHONE entry answers granted through
        // the new activity.
        activity.onRequestPermissionsResult(445, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{0});
        String answer = awaitScript("'" + callbackId + "'");
        assertTrue(answer, answer.endsWith("{\"permissions\":[\"granted\"]})"));
    }

    @Test
    public void pullToRefreshEnableStatePositionRefreshAndDisable() {
        startApp();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.id_swipe_refresh);
        // The layout starts disabled until the page enables it.
        assertFalse(swipe.isEnabled());
        callAndAnswer("enablePullToRefresh", "{}");
        assertTrue(swipe.isEnabled());
        assertTrue(callAndAnswer("isEnabledPullToRefresh", "{}").contains("{\"state\":true}"));

        callAndAnswer("updatePositionPullToRefresh", "{\"offsetY\":50}");
        assertEquals(70, swipe.getProgressViewStartOffset());
        // For offsetY 50 the start and end offsets become 70 and 140.
        assertEquals(140, swipe.getProgressViewEndOffset());

        // Setting refreshing before onRefresh mirrors a user pull. The controller then sends
        // pulltorefresh, and isLoadingPullToRefresh answers true until hidePullToRefresh stops the
        // spinner.
        swipe.setRefreshing(true);
        activity.getWAMainViewController().onRefresh();
        awaitScript("pulltorefresh");
        assertTrue(callAndAnswer("isLoadingPullToRefresh", "{}").contains("{\"state\":true}"));
        callAndAnswer("hidePullToRefresh", "{}");
        assertFalse(swipe.isRefreshing());
        callAndAnswer("disablePullToRefresh", "{}");
        assertFalse(swipe.isEnabled());
    }

    @Test
    public void pushSubscribeRegisteredTokenAndUnsubscribe() {
        startApp();
        // Not registered at first. Subscribing registers, the token answer carries the shared
        // UAirship channel id, and unsubscribing turns user notifications off.
        assertTrue(callAndAnswer("isRegistredNotification", "{}").contains("{\"state\":false}"));
        callAndAnswer("subscribeNotification", "{}");
        assertTrue(callAndAnswer("isRegistredNotification", "{}").contains("{\"state\":true}"));
        assertTrue(callAndAnswer("getTokenNotification", "{}").contains("\"channelId\":\"" + UAirship.shared().getChannel().getId() + "\""));
        callAndAnswer("unsubscribeNotification", "{}");
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }
}
