/*
 * Stand-in for the Airship push manager (see UAirship): the user's push choices, kept in memory.
 */
package com.urbanairship.push;

public class PushManager {

    private boolean mUserNotificationsEnabled;
    private boolean mPushEnabled;

    public boolean getUserNotificationsEnabled() {
        return mUserNotificationsEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }

    public void setPushEnabled(boolean enabled) {
        mPushEnabled = enabled;
    }
}
