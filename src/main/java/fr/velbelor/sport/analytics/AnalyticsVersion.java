/*
 * Wraps the FirebaseAnalytics instance taken from the constructor's context and logs two kinds of
 * event through it: "screen_view" carrying the screen name, and a generic "event" carrying a
 * category and an action, each packed in a new Bundle per call.
 */
package fr.velbelor.sport.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's screen views and events to Firebase Analytics.
 */
public class AnalyticsVersion {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public AnalyticsVersion(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendScreenViewEvent(String screen) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screen);
        mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void sendEvent(String category, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("action", action);
        mFirebaseAnalytics.logEvent("event", bundle);
    }
}
