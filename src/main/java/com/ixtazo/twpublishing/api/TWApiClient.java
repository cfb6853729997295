package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery.RecurrentQueryListener;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The publisher's API. A url is either absolute or relative to getApiUrl.
 */
public class TWApiClient {

    public static String ADVERTISE_LIVENEWS_URL = "advertise/livenews";
    public static String ADVERTISE_TO_INTERSTITIAL_URL = "advertise/tointerstitial/";

    private final Context mContext;
    private final RecurrentAndroidQuery mQuery;

    public TWApiClient(Context context) throws TWApiException {
        mContext = context;
        mQuery = new RecurrentAndroidQuery(context);
    }

    /**
     * The UD_APIURL preference when set, else the api_url setting. Ends with "/".
     */
    public static String getApiUrl(Context context) {
        String url = TWPreferencesHelper.getStringValue(context, TWPreferencesHelper.UserPrefs.UD_APIURL);
        if (url == null || url.length() == 0) {
            url = context.getString(R.string.api_url);
        }
        return url;
    }

    private String absoluteUrl(String url) {
        return url.startsWith("http") ? url : getApiUrl(mContext) + url;
    }

    public <T> void executeAsync(String url, Class<T> type, RecurrentQueryListener<T> listener) {
        executeAsync(url, type, listener, false);
    }

    public <T> void executeAsync(String url, Class<T> type, RecurrentQueryListener<T> listener, boolean fileCache) {
        mQuery.ajax(absoluteUrl(url), null, type, fileCache, null, null, listener);
    }

    /**
     * A POST of params; a "%entity" param is sent as the raw body.
     */
    public <T> void executeAsync(String url, Class<T> type, String contentType, Map<String, String> headers,
                                 Map<String, String> cookies, HashMap<String, Object> params,
                                 RecurrentQueryListener<T> listener) {
        Map<String, String> allHeaders = new HashMap<String, String>();
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        allHeaders.put("Content-Type", contentType);
        mQuery.ajax(absoluteUrl(url), params, type, false, allHeaders, cookies, listener);
    }

    /**
     * Waits for the answer: not on the UI thread. Returns null on failure.
     */
    public <T> T execute(String url, Class<T> type) {
        return mQuery.sync(absoluteUrl(url), type);
    }

    public void executeDownload(String url, File target, RecurrentQueryListener<File> listener, String mimePrefix) {
        mQuery.download(absoluteUrl(url), target, mimePrefix, listener);
    }

    /**
     * Waits for the file: not on the UI thread. Returns target, or null on failure.
     */
    public File downloadFile(String url, File target) {
        return mQuery.download(absoluteUrl(url), target);
    }
}
