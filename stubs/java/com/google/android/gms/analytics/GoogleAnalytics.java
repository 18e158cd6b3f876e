/*
 * Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl, not available
 * here): hands out Trackers that log their hits; nothing is queued or sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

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

    /**
     * @param configResId the tracker's XML configuration; not read, as no hit is sent
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Hits are logged as they are sent, so nothing is waiting here. */
    public void dispatchLocalHits() {
    }
}
