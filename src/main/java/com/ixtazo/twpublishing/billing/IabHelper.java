/*
 * Drives Google Play's in-app billing service. startSetup binds the service and sets mSetupDone
 * only after version 3 in-app billing is confirmed. launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync throw IllegalStateException until then, and again after dispose. A purchase spans
 * two calls: launchPurchaseFlow stores the request code, listener and item type, and
 * handleActivityResult reads them when the activity forwards the result. Bought and listed
 * purchases are accepted only when Security.verifyPurchase confirms their signature against the
 * key given at construction.
 */
package com.ixtazo.twpublishing.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing v3: binds Google Play's billing service, buys, lists and consumes purchases.
 * Every purchase must carry a valid signature of the app's public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes the billing service returns. 0 is the only code IabResult.isSuccess accepts.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, so they never clash with the service's non-negative
     * response codes inside one IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private boolean mDebugLog = false;
    /**
     * True only between a successful setup and dispose; checkSetupDone gates every service
     * operation on it.
     */
    private boolean mSetupDone = false;
    /**
     * Decides whether queryInventoryAsync also lists subscriptions. It stays false if setup failed
     * or was never run.
     */
    private boolean mSubscriptionsSupported = false;
    private Context mContext;
    /**
     * Set when the service connects and cleared on disconnect and on dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private final String mSignatureBase64;

    /**
     * State of the single pending purchase. A second launch overwrites the first one's request
     * code and listener, so only one purchase flow can be outstanding.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service; the listener hears whether billing v3 is supported. Without a
     * service for the bind intent, setup fails at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package limits the bind to the Play Store's service. The empty-query check
        // lets setup fail at once with the unavailable code instead of waiting for a connection
        // that would never come.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The setup listener is called from here, after bindService has returned, on the
                // thread Android uses for connection callbacks.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Version 3 support for in-app items is required. Subscription support below
                    // only sets a flag and never fails setup.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    // Reached only when both checks ran without a RemoteException; any earlier
                    // return leaves the helper unusable.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // Binding is asynchronous: startSetup returns before the listener hears the outcome.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // The guard skips unbinding when setup ended before a connection object existed, or when
        // dispose already ran.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mContext = null;
        // Dropping the listener makes a late handleActivityResult return false instead of
        // reporting into a disposed helper.
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Shortcut for in-app items; subscriptions need the overload with an explicit item type.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Starts Google Play's purchase screen; its result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData travels as the purchase's developer payload and comes back in the purchase
            // JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Pending state is stored only once a buy intent exists, so a failed launch leaves any
            // earlier pending purchase untouched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The result arrives in act's onActivityResult, which must pass it to
            // handleActivityResult with the same request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's result to the purchase listener. False when the request code is
     * not the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when no purchase is pending (none launched,
        // already reported, or disposed), so the caller can handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each purchase is reported once even if the listener
        // starts a new flow.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras().get(RESPONSE_CODE));
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Four outcomes. RESULT_OK with code 0 parses and verifies the purchase. RESULT_OK with a
        // nonzero code reports that code. RESULT_CANCELED reports the user-cancelled code. Any
        // other result code reports the unknown-response code.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                // The unverified purchase is still passed along so the listener can see which SKU
                // failed.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases (and subscriptions, where supported) on a worker thread; the
     * listener is called on the calling thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // The Handler binds to the calling thread's Looper, so that thread must have one; the
        // listener runs there, not on the worker.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                // Subscriptions are listed only if the in-app query succeeded. The reported result
                // is that of the last query run, and the inventory holds whatever both added.
                IabResult r = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (r.isSuccess() && mSubscriptionsSupported) {
                    r = queryPurchases(inv, ITEM_TYPE_SUBS);
                }
                final IabResult result = r;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes a bought item on a worker thread; the listener is called on the calling thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        // As in queryInventoryAsync, the caller's Looper receives the result while the blocking
        // service call runs on a new thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        try {
            // The purchase's token identifies it to the service; any nonzero response is passed
            // through unchanged.
            int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Adds the owned purchases of one type whose signature verifies.
     */
    private IabResult queryPurchases(Inventory inv, String itemType) {
        String continueToken = null;
        try {
            // Pages through the owned items: each response may carry a continuation token that
            // fetches the next page. The loop ends when the token is null or empty.
            do {
                Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
                int response = getResponseCode(ownedItems.get(RESPONSE_CODE));
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Data and signature lists are paired by index. An entry that fails verification
                // is left out with a warning and does not fail the query.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    if (Security.verifyPurchase(mSignatureBase64, purchaseData, signatureList.get(i))) {
                        inv.addPurchase(new Purchase(itemType, purchaseData));
                    } else {
                        Log.w(TAG, "Purchase signature verification FAILED. Not adding item: " + purchaseData);
                    }
                }
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    // A missing code means OK (the service leaves it out on success).
    private static int getResponseCode(Object o) {
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return ((Number) o).intValue();
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
