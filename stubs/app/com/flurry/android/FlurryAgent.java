// Stand-in for the Flurry analytics service: the static calls the app makes, each only logging
// the event through android.util.Log. Nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
