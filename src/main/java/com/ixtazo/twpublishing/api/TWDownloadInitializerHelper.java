/*
 * Builds a PrepareDownload request from the package id and the stored user and session ids, sends
 * it through TWApiClient, and reports to the one listener set with
 * setOnDownloadInitializerListener. On an "ok" return code the download id, order id, status and
 * server are written to the download prefs before onInitizalierDidSucceed fires, so the listener
 * can read them at once. Every other outcome ends in onApiException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Asks the server to prepare the download of a content package (PrepareDownload) and keeps its
 * answer in the download prefs. A refusal comes back as TWApiException("download refused").
 */
public class TWDownloadInitializerHelper {

    private static final String TAG = "TWDownloadInitializerHelper";
    private static final String PREPARE_DOWNLOAD_URL = "Download/DownloadService.svc/json/PrepareDownload/";

    /**
     * Each path of prepareDownload ends in one call to one of these two methods.
     */
    public static abstract class onDownloadInitializerHelperListener {
        public abstract void onInitizalierDidSucceed();

        public abstract void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private final int mContentPackageId;
    private onDownloadInitializerHelperListener listener;

    public TWDownloadInitializerHelper(Context context, int contentPackageId) {
        this.mContext = context;
        this.mContentPackageId = contentPackageId;
    }

    public void setOnDownloadInitializerListener(onDownloadInitializerHelperListener listener) {
        this.listener = listener;
    }

    /**
     * The listener must be set first, because every path calls it and a null listener would throw
     * a NullPointerException. For example, package 42, user 7 and session 9 give
     * ".../PrepareDownload/42/7/9".
     */
    public void prepareDownload() {
        String url = PREPARE_DOWNLOAD_URL + mContentPackageId + "/"
                + TWPreferencesHelper.getIntvalue(mContext, TWPreferencesHelper.UserPrefs.UD_USER_ID) + "/"
                + TWPreferencesHelper.getIntvalue(mContext, TWPreferencesHelper.UserPrefs.UD_SESSION_ID);
        try {
            new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    String returnCode = result.optString("ReturnCode");
                    // Return codes are compared without regard to case, so "OK" and "ok" both
                    // succeed. "refused" maps to a fixed message, and anything else maps to the
                    // server's Message, which optString turns into "" when it is absent.
                    if (returnCode.equalsIgnoreCase("ok")) {
                        TWPreferencesHelper.setDownloadPrefs(mContext, result.optInt("DownloadID"), result.optInt("OrderID"),
                                result.optString("DownloadStatus"), result.optString("DownloadServer"));
                        listener.onInitizalierDidSucceed();
                    } else if (returnCode.equalsIgnoreCase("refused")) {
                        listener.onApiException(new TWApiException("download refused"));
                    } else {
                        listener.onApiException(new TWApiException(result.optString("Message")));
                    }
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "prepare download failed " + mContentPackageId);
                    // A transport failure passes a null exception, so listeners must accept null
                    // here.
                    listener.onApiException(null);
                }
            });
        } catch (TWApiException e) {
            listener.onApiException(e);
        }
    }
}
