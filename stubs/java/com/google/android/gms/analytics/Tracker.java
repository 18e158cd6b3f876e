/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics-impl, not available here):
 * adds the current screen name to each hit and writes the hit to the log; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String LOG_TAG = "GAv4";

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(LOG_TAG, "Hit: " + hit);
    }
}
