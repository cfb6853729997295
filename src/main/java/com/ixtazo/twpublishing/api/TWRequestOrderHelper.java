/*
 * Requests a server order for a content package before a Google Play purchase, either for a single
 * issue or for a subscription. Both public methods feed requestOrder and differ only in the
 * operation name placed in the URL. On an "ok" answer the order id is saved with the package id
 * and the "googleplay" payment method. The listener then learns whether the user is already
 * authorized.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Asks the server for an order of a content package (one issue or a subscription) before the
 * Google Play purchase. Authorized means the user may already download it.
 */
public class TWRequestOrderHelper {

    private static final String TAG = "TWRequestOrderHelper";
    private static final String ORDER_URL = "Order/OrderService.svc/json/";
    private static final String PAYMENT_METHOD = "googleplay";

    public static abstract class onRequestOrderHelperListener {
        public abstract void onAuthorizeDidSucceed(boolean authorized);

        public abstract void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onRequestOrderHelperListener listener;

    public TWRequestOrderHelper(Context context) {
        this.mContext = context;
    }

    public void setOnRequestOrderHelperListener(onRequestOrderHelperListener listener) {
        this.listener = listener;
    }

    /**
     * For example, cpId 42, sku "issue_42" and user 7 give
     * "Order/OrderService.svc/json/RequestOrder/42/issue_42/7".
     */
    public void requestOrderForInAppPurchase(int cpId, String sku) {
        requestOrder("RequestOrder", cpId, sku);
    }

    public void requestOrderForInAppPurchaseSubscription(int cpId, String productId) {
        requestOrder("RequestSubscriptionOrder", cpId, productId);
    }

    // The order id is kept for the download authorization after the purchase.
    private void requestOrder(String operation, final int cpId, String productId) {
        // Only the product id is encoded; the numeric ids need no escaping.
        String url = ORDER_URL + operation + "/" + cpId + "/" + Uri.encode(productId) + "/"
                + TWPreferencesHelper.getIntvalue(mContext, TWPreferencesHelper.UserPrefs.UD_USER_ID);
        try {
            new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    if (result.optString("ReturnCode").equalsIgnoreCase("ok")) {
                        TWPreferencesHelper.setOrderPrefs(mContext, cpId, result.optInt("OrderID"), PAYMENT_METHOD);
                        // optBoolean gives false when Authorized is absent, so a missing flag
                        // reads as not authorized while the order is still saved.
                        listener.onAuthorizeDidSucceed(result.optBoolean("Authorized"));
                    } else {
                        listener.onApiException(new TWApiException(result.optString("Message")));
                    }
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "order failed " + cpId);
                    // Set the listener first, because every path, including this transport
                    // failure, calls it.
                    listener.onApiException(new TWApiException(null));
                }
            });
        } catch (TWApiException e) {
            listener.onApiException(e);
        }
    }
}
