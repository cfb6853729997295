/*
 * Supplies the sharing template, from the cached JSON in the preferences when present and
 * otherwise from the server. getSharingTemplate answers synchronously from the cache unless
 * forceRefresh is set. A fetch saves the whole "ok" answer and parses it with Gson into
 * SharingTemplate. When the fetch fails or the answer is not ok, the listener is never called.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Fetches the publisher's sharing template and keeps it (pref "SharingTemplate") until a
 * forced refresh.
 */
public class TWSharingTemplateHelper {

    private static final String TAG = "TWSharingTemplateHelper";
    private static final String SHARING_TEMPLATE = "SharingTemplate";

    private Context mContext;
    private OnSharingTemplateListener mListener;

    public interface OnSharingTemplateListener {
        void onSharingTemplateFetched(SharingTemplate sharingTemplate);
    }

    public TWSharingTemplateHelper(Context context, OnSharingTemplateListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void getSharingTemplate(boolean forceRefresh) {
        String saved = TWPreferencesHelper.getStringValue(mContext, SHARING_TEMPLATE);
        // Any non-null saved string is used, so only forceRefresh replaces a stored template.
        if (!forceRefresh && saved != null) {
            mListener.onSharingTemplateFetched(new Gson().fromJson(saved, SharingTemplate.class));
            return;
        }

        String url = "Sharing/SharingService.svc/json/GetSharingTemplate/" + TWAppManager.getAppId(mContext);
        try {
            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    if (!result.optString("ReturnCode").equalsIgnoreCase("ok")) {
                        Log.e(TAG, "sharing template not fetched: " + result.optString("Message"));
                        return;
                    }
                    // The full answer, ReturnCode included, is stored, so the cached path and the
                    // fresh path parse the same text.
                    String template = result.toString();
                    TWPreferencesHelper.saveStringValue(mContext, template, SHARING_TEMPLATE);
                    mListener.onSharingTemplateFetched(new Gson().fromJson(template, SharingTemplate.class));
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "sharing template not fetched");
                }
            });
        } catch (TWApiException e) {
            // An exception from the client is only printed, and the listener gets no call.
            e.printStackTrace();
        }
    }
}
