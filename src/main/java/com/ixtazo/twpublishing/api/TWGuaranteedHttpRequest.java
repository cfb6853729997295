/*
 * Reports that a newspaper was opened, keeping each report URL in the pending-request prefs until
 * it is sent. reportOpenNewspaper builds the URL and queues it when offline. Otherwise it drains
 * the queue and hands every queued URL, plus the new one, to send, which puts a URL back on
 * failure.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A statistics request that is not lost: while it cannot be sent it is kept as a pending request,
 * and the pending requests are sent with the next report.
 */
public class TWGuaranteedHttpRequest {

    private static final String TAG = "TWGuaranteedHttpRequest";
    private static final String OPEN_NEWSPAPER_URL = "Statistics/StatisticsService.svc/json/OpenNewspaper/";

    private final Context mContext;

    public TWGuaranteedHttpRequest(Context context) {
        this.mContext = context;
    }

    public void reportOpenNewspaper(TWDownloadHelper.DownloadMode mode, int contentPackageId) {
        // The timestamp is 14 digits, from year down to second, in the device's time zone;
        // Locale.US keeps the digits ASCII whatever the user's locale.
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // The mode goes out as its enum ordinal, so reordering DownloadMode changes what the
        // server receives.
        String url = OPEN_NEWSPAPER_URL + contentPackageId + "/" + mode.ordinal() + "/"
                + TWPreferencesHelper.getIntvalue(mContext, TWPreferencesHelper.UserPrefs.UD_USER_ID) + "/" + date;

        if (!TWUtils.haveNetworkConnection(mContext)) {
            TWPreferencesHelper.addPendingRequest(mContext, url);
            return;
        }

        // send the pending ones first; a failed one is kept again
        List<String> requests = new ArrayList<String>(TWPreferencesHelper.getPendingRequests(mContext));
        TWPreferencesHelper.removeAllPendingRequests(mContext);
        requests.add(url);
        for (String request : requests) {
            send(request);
        }
    }

    /**
     * Failures arrive asynchronously, so a URL may be queued again after reportOpenNewspaper has
     * returned.
     */
    private void send(final String url) {
        try {
            new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    Log.d(TAG, "sent " + url);
                }

                @Override
                public void onQueryFailure() {
                    TWPreferencesHelper.addPendingRequest(mContext, url);
                }
            });
        } catch (TWApiException e) {
            TWPreferencesHelper.addPendingRequest(mContext, url);
        }
    }
}
