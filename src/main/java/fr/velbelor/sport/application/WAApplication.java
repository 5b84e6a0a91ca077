package fr.velbelor.sport.application;

import android.app.Application;
import android.content.res.Resources;

import com.urbanairship.UAirship;

/**
 * The application. Its resources are kept for the managers that read settings statically, and the
 * push service takes off with it.
 */
public class WAApplication extends Application {

    private static Resources mResources;

    @Override
    public void onCreate() {
        super.onCreate();
        mResources = getResources();
        UAirship.takeOff(this);
    }

    public static Resources getAppResources() {
        return mResources;
    }
}
