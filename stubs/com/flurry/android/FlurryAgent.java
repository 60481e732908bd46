/*
 * Stand-in for the Flurry analytics SDK, which no registry serves. It sends nothing: it keeps the
 * events the app logs, so that a run or a test can see what was reported.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    private static final List<String> sEvents = new ArrayList<String>();

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setUserId(String userId) {
    }

    public static synchronized void logEvent(String eventName) {
        sEvents.add(eventName);
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(sEvents);
    }
}
