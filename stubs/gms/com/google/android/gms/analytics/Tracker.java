/*
 * Stand-in for the analytics SDK's tracker: send() logs the hit under the tag "Analytics",
 * with the tracking id it was made for.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String _trackingId;

    Tracker(String trackingId) {
        _trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", "hit for " + _trackingId + ": " + params);
    }
}
