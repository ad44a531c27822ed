package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Firebase Analytics client: events and the user id are kept in this process
 * and written to the log under the tag "FA" instead of being sent to the analytics service.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FA", "event " + name + " " + params + " user " + userId);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i("FA", "user " + id);
    }
}
