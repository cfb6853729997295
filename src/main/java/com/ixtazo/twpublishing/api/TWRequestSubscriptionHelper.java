/*
 * Registers a Google Play subscription purchase with the server for the stored user.
 * requestSubscription sends the user id, the product id and the purchase token in the URL. On an
 * "ok" answer with Authorized true it records the subscription type "GOOGLE" locally. In both ok
 * cases it passes the flag to the listener, while other answers and failures reach onApiException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Registers a Google Play subscription (its purchase token) with the server for the user.
 */
public class TWRequestSubscriptionHelper {

    private static final String TAG = "TWRequestSubscriptionHelper";
    private static final String REQUEST_SUBSCRIPTION_URL = "Order/OrderService.svc/json/RequestSubscription/";

    public static abstract class onRequestSubscriptionHelperListener {
        public abstract void onAuthorizeDidSucceed(boolean authorized);

        public abstract void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onRequestSubscriptionHelperListener listener;

    public TWRequestSubscriptionHelper(Context context) {
        this.mContext = context;
    }

    public void setOnRequestSubscriptionHelperListener(onRequestSubscriptionHelperListener listener) {
        this.listener = listener;
    }

    public void requestSubscription(String paymentConfirmationReference, String productId) {
        // The segments run user id, product id, then purchase reference. For example, user 7,
        // product "monthly" and token "abc" give ".../RequestSubscription/7/monthly/abc". Both
        // strings are encoded, so a "/" in the token stays inside one segment.
        String url = REQUEST_SUBSCRIPTION_URL
                + TWPreferencesHelper.getIntvalue(mContext, TWPreferencesHelper.UserPrefs.UD_USER_ID) + "/"
                + Uri.encode(productId) + "/" + Uri.encode(paymentConfirmationReference);
        try {
            new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    if (result.optString("ReturnCode").equalsIgnoreCase("ok")) {
                        // An ok answer with Authorized false or absent leaves the stored
                        // subscription type unchanged and reports false.
                        if (result.optBoolean("Authorized")) {
                            // the Play subscription entitles this device's reader from now on
                            TWPreferencesHelper.saveStringValue(mContext, "GOOGLE", TWPreferencesHelper.UserPrefs.UD_SUBSCRIPTION_TYPE);
                        }
                        listener.onAuthorizeDidSucceed(result.optBoolean("Authorized"));
                    } else {
                        listener.onApiException(new TWApiException(result.optString("Message")));
                    }
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "subscription request failed");
                    // The listener must be set before the request, since this path and every other
                    // one call it directly.
                    listener.onApiException(new TWApiException(null));
                }
            });
        } catch (TWApiException e) {
            listener.onApiException(e);
        }
    }
}
