/*
 * Keeps one Google Analytics Tracker, built from the app's tracker XML config and held in a static
 * field, for the whole process. getInstance creates the singleton, and its constructor builds the
 * tracker through getTracker. The track methods read that static tracker directly and do nothing
 * while it is still null, so hits sent before any tracker exists are dropped without error.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixtazo.twpublishing.R;

public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    /**
     * Synchronized on the class so two threads cannot both see null and each build a tracker; the
     * application context is passed, not the caller's context.
     */
    synchronized public static Tracker getTracker(Context ctx) {
        if (sTracker == null) {
            sTracker = GoogleAnalytics
                    .getInstance(ctx.getApplicationContext())
                    .newTracker(R.xml.app_tracker);
        }
        return sTracker;
    }

    private static Tracker sTracker = null;

    //Singleton instance
    private static AnalyticsUtils sInstance;

    private AnalyticsUtils(Context pContext) {
        if (pContext != null) {
            Log.d(TAG, "Initializing Analytics");
            getTracker(pContext);
        }
    }

    /**
     * A null context returns null and creates nothing; the first non-null context creates the
     * instance, and contexts passed later are ignored.
     */
    public static AnalyticsUtils getInstance(Context pContext) {
        if (pContext == null) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new AnalyticsUtils(pContext);
        }
        return sInstance;
    }

    public void trackEvent(String pCategory, String pAction, String pLabel, int pValue) {
        if (sTracker != null) {
            //TODO: have pValue not as int in params in since googleanalytic
            // events do not support that natively
            sTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(pCategory)
                    .setAction(pAction)
                    .setLabel(pLabel)
                    .build());
        }

    }

    public void trackPageView(final String pPageView) {
        if (sTracker != null) {
            // The screen name is set on the tracker itself, so later hits from this tracker also
            // carry it until another page view replaces it.
            sTracker.setScreenName(pPageView);
            sTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void trackCustomDimensionWithPageView(final String pPageView, final String pCustomDimension) {
        if (sTracker != null) {
            sTracker.setScreenName(pPageView);
            // The custom dimension is attached only to this built hit, at index 1, while the
            // screen name stays on the tracker as above.
            sTracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, pCustomDimension).build());
        }

    }

}
