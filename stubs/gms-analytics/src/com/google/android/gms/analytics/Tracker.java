// Stand-in for the Google Analytics v4 library (play-services-analytics), which is not served: not the real library.
// Keeps and logs the hits it is sent, so that they can be seen.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** Keeps the hit, with the current screen name under "&cd" (as GA sends it). */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        mHits.add(hit);
        Log.d(TAG, "hit " + hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
