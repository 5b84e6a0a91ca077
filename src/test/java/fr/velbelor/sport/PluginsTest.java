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
        assertTrue(callAndAnswer("getStateKeyBoard", "{}").contains("{\"state\":\"opened\"}"));
        callAndAnswer("closeKeyBoard", "{}");
        assertTrue(callAndAnswer("getStateKeyBoard", "{}").contains("{\"state\":\"closed\"}"));

        View root = webView().getRootView();
        int height = root.getHeight();
        root.layout(0, 0, root.getWidth(), height + 600);
        activity.getWAMainViewController().onGlobalLayout();
        awaitScript("keyboarddidshow");
        root.layout(0, 0, root.getWidth(), height);
        activity.getWAMainViewController().onGlobalLayout();
        awaitScript("keyboarddidhide");
    }

    @Test
    public void pullToRefreshEnableStatePositionRefreshAndDisable() {
        startApp();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.id_swipe_refresh);
        assertFalse(swipe.isEnabled());
        callAndAnswer("enablePullToRefresh", "{}");
        assertTrue(swipe.isEnabled());
        assertTrue(callAndAnswer("isEnabledPullToRefresh", "{}").contains("{\"state\":true}"));

        callAndAnswer("updatePositionPullToRefresh", "{\"offsetY\":50}");
        assertEquals(70, swipe.getProgressViewStartOffset());
        assertEquals(140, swipe.getProgressViewEndOffset());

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
        assertTrue(callAndAnswer("isRegistredNotification", "{}").contains("{\"state\":false}"));
        callAndAnswer("subscribeNotification", "{}");
        assertTrue(callAndAnswer("isRegistredNotification", "{}").contains("{\"state\":true}"));
        assertTrue(callAndAnswer("getTokenNotification", "{}").contains("\"channelId\":\"" + UAirship.shared().getChannel().getId() + "\""));
        callAndAnswer("unsubscribeNotification", "{}");
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }
}
