// Plain stand-in for the Google Analytics v1 GoogleAnalyticsTracker (no artifact is available).
// It sends nothing; it records each call in a public static list.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    public static final List<String> calls = new ArrayList<String>();
    private static GoogleAnalyticsTracker instance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) instance = new GoogleAnalyticsTracker();
        return instance;
    }

    public void start(String accountCode, int dispatchPeriod, Context ctx) {
        calls.add("start " + accountCode);
    }

    public void trackEvent(String category, String action, String label, int value) {
        calls.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackPageView(String page) {
        calls.add("page " + page);
    }

    public boolean dispatch() {
        calls.add("dispatch");
        return true;
    }

    public void stop() {
        calls.add("stop");
    }
}
