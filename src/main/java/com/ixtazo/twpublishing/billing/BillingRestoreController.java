/*
 * Registers the user's Google Play subscriptions with the server again. restoreSubscriptions sets
 * up a fresh IabHelper and queries its inventory. For each owned purchase of subscription type, it
 * hands the token and SKU to its own TWRequestSubscriptionHelper, whose outcome is only logged.
 * The IabHelper is disposed as soon as setup fails or the inventory query reports back, so each
 * call binds and unbinds the billing service once.
 */
package com.ixtazo.twpublishing.billing;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;

/**
 * "Restore purchases": the Google Play subscriptions the user owns are registered again with the
 * server.
 */
public class BillingRestoreController {
    private static final String TAG = "BillingRestoreController";

    private final Context mContext;

    public BillingRestoreController(Context context) {
        mContext = context;
    }

    public void restoreSubscriptions() {
        // A new helper on every call means no billing connection outlives a restore, and two
        // restores running at once do not share one.
        final IabHelper helper = new IabHelper(mContext, TWAppManager.getBillingPublicKey(mContext));
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    Log.e(TAG, "restore: " + result);
                    helper.dispose();
                    return;
                }
                helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        Log.d(TAG, "restore: " + result);
                        // An unsuccessful query restores nothing. In-app (non-subscription)
                        // purchases in a successful inventory are skipped by the type check below.
                        if (result.isSuccess()) {
                            for (Purchase purchase : inv.getAllPurchases()) {
                                if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
                                    requestSubscription(purchase);
                                }
                            }
                        }
                        // Disposing here does not cut off the requests started in the loop,
                        // because requestSubscription uses only the token and SKU and never this
                        // helper.
                        helper.dispose();
                    }
                });
            }
        });
    }

    private void requestSubscription(final Purchase purchase) {
        // Each purchase gets its own helper and listener, so every log line can name the SKU it
        // belongs to; the results are not collected or returned.
        TWRequestSubscriptionHelper subscriptionHelper = new TWRequestSubscriptionHelper(mContext);
        subscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {
            public void onAuthorizeDidSucceed(boolean authorized) {
                Log.d(TAG, "restored " + purchase.getSku() + ": " + authorized);
            }

            public void onApiException(TWApiException exception) {
                Log.e(TAG, "restore " + purchase.getSku() + " failed: " + exception.getMessage());
            }
        });
        subscriptionHelper.requestSubscription(purchase.getToken(), purchase.getSku());
    }
}
