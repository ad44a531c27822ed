package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics client: one instance per process, which sends nothing.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }
}
