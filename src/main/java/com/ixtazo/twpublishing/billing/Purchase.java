/*
 * One purchase record parsed from the JSON Google Play returns, with the item type supplied by the
 * caller.
 */
package com.ixtazo.twpublishing.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it (INAPP_PURCHASE_DATA).
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException, which IabHelper turns into a bad-response result.
        // optString gives "" for an absent field, so the getters return empty strings, never null.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // The output includes the raw JSON with its purchase token.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
