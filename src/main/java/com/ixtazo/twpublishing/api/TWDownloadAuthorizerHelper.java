/*
 * Builds the AuthorizeDownload url from the package id, the stored order id, the product id and
 * the payment reference, and sends it asynchronously through TWApiClient. When the answer's
 * ReturnCode is "ok" the download id, order id, status and server are saved with setDownloadPrefs
 * before the listener is told; otherwise the listener gets a TWApiException carrying the server's
 * message, or a null message when the request failed. Every path calls the listener, so it must be
 * set before the call.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Tells the server that the order of an in-app purchase is paid (AuthorizeDownload); its answer
 * prepares the download of the content package, as TWDownloadInitializerHelper's does.
 */
public class TWDownloadAuthorizerHelper {

    private static final String TAG = "TWDownloadAuthorizerHelper";
    private static final String AUTHORIZE_DOWNLOAD_URL = "Order/OrderService.svc/json/AuthorizeDownload/";

    public static abstract class onDownloadAuthorizerHelperListener {
        public abstract void onAuthorizeDidSucceed();

        public abstract void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onDownloadAuthorizerHelperListener listener;

    public TWDownloadAuthorizerHelper(Context context) {
        this.mContext = context;
    }

    public void setOnDownloadAuthorizerHelperListener(onDownloadAuthorizerHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the order id of the last order request; without a payment reference "-" is sent.
     */
    public void isDownloadAuthorizedForInAppPurchaseWithContentPackageID(final int cpId, String productId,
                                                                         String paymentConfirmationReference) {
        // Uri.encode keeps a slash in the product id from splitting the path: package 12, order
        // 345, product "a/b" and no reference give ".../AuthorizeDownload/12/345/a%2Fb/-".
        String url = AUTHORIZE_DOWNLOAD_URL + cpId + "/" + TWPreferencesHelper.getOrderId(mContext) + "/"
                + Uri.encode(productId) + "/"
                + Uri.encode(paymentConfirmationReference != null ? paymentConfirmationReference : "-");
        try {
            new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {
                    // Case-insensitive; a missing ReturnCode reads as "" and counts as failure.
                    if (result.optString("ReturnCode").equalsIgnoreCase("ok")) {
                        // optInt gives 0 for a missing or non-numeric DownloadID or OrderID.
                        TWPreferencesHelper.setDownloadPrefs(mContext, result.optInt("DownloadID"), result.optInt("OrderID"),
                                result.optString("DownloadStatus"), result.optString("DownloadServer"));
                        listener.onAuthorizeDidSucceed();
                    } else {
                        // A missing Message becomes an empty string rather than null.
                        listener.onApiException(new TWApiException(result.optString("Message")));
                    }
                }

                @Override
                public void onQueryFailure() {
                    Log.e(TAG, "authorize download failed " + cpId);
                    listener.onApiException(new TWApiException(null));
                }
            });
        } catch (TWApiException e) {
            // Reached only if the TWApiClient constructor throws, which it declares.
            listener.onApiException(e);
        }
    }
}
