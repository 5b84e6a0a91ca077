/*
 * Stand-in for the Airship push SDK, which no registry here serves. It keeps the push flags in
 * memory and makes a channel id when it takes off; it reaches no push service.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

import java.util.UUID;

public class UAirship {

    private static UAirship sShared;
    private static Application sApplication;

    private final PushManager mPushManager = new PushManager();
    private final AirshipChannel mChannel = new AirshipChannel(UUID.randomUUID().toString());

    public static void takeOff(Application application) {
        sApplication = application;
        sShared = new UAirship();
    }

    public static UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return sShared;
    }

    public static String getPackageName() {
        return sApplication.getPackageName();
    }

    public static Context getApplicationContext() {
        return sApplication;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public AirshipChannel getChannel() {
        return mChannel;
    }
}
