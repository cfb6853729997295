package com.ixtazo.twpublishing.billing;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload of a purchase: the SKU or payment reference, the content package id and
 * the download token, as a JSON string.
 */
public class DeveloperPayload {
    private static final String TAG = "DeveloperPayload";

    private String mProductId;
    private long mContentPackageId;
    private String mDownloadToken;

    public DeveloperPayload(String skuOrPaymentReference, long contentPackageId, String downloadToken) {
        mProductId = skuOrPaymentReference;
        mContentPackageId = contentPackageId;
        mDownloadToken = downloadToken;
    }

    /**
     * Parses a payload string; one that does not parse leaves the product id null.
     */
    public DeveloperPayload(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            mProductId = o.getString("ProductId");
            mContentPackageId = o.getLong("ContentPackageId");
            mDownloadToken = o.optString("DownloadToken", null);
        } catch (JSONException e) {
            Log.e(TAG, "payload does not parse: " + payload);
        }
    }

    public String getPayload() {
        JSONObject o = new JSONObject();
        try {
            o.put("ProductId", mProductId);
            o.put("ContentPackageId", mContentPackageId);
            o.put("DownloadToken", mDownloadToken);
        } catch (JSONException e) {
            Log.e(TAG, "payload", e);
        }
        return o.toString();
    }

    public String getProductId() {
        return mProductId;
    }

    public int getContentPackageId() {
        return (int) mContentPackageId;
    }
}
