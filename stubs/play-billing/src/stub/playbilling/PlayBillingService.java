/*
 * Stand-in for the Google Play billing service (package com.android.vending), not the real library.
 * It answers unpaid: nothing is owned, and a purchase flow ends without payment (RESULT_CANCELED).
 * Only a test's own call to givePurchase makes the next purchase flow of a SKU end paid. It cannot
 * sign a purchase: its signatures are empty.
 */
package stub.playbilling;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PlayBillingService extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    // SKUs a test paid for; owned purchases by token: {itemType, sku, purchase data}
    private static final Set<String> sPaid = new HashSet<String>();
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();
    private static int sNextToken = 1;

    /**
     * Tests only: the next purchase flow of this SKU ends paid.
     */
    public static synchronized void givePurchase(String sku) {
        sPaid.add(sku);
    }

    /**
     * Tests only: the data of the owned (not consumed) purchase of this SKU, or null.
     */
    public static synchronized String ownedPurchaseData(String sku) {
        for (String[] p : sOwned.values()) {
            if (p[1].equals(sku)) {
                return p[2];
            }
        }
        return null;
    }

    public static synchronized void reset() {
        sPaid.clear();
        sOwned.clear();
    }

    /**
     * The end of a purchase flow: the purchase data when a test paid for the SKU, else null.
     */
    static synchronized String pay(String packageName, String sku, String type, String payload) {
        if (!sPaid.remove(sku)) {
            return null;
        }
        String token = "standin-token-" + (sNextToken++);
        JSONObject o = new JSONObject();
        try {
            o.put("orderId", "STANDIN." + token);
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", payload);
            o.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sOwned.put(token, new String[]{type, sku, o.toString()});
        return o.toString();
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent flow = new Intent(PlayBillingService.this, PlayBillingFlowActivity.class);
            flow.putExtra("packageName", packageName);
            flow.putExtra("sku", sku);
            flow.putExtra("type", type);
            flow.putExtra("developerPayload", developerPayload);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, flow,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (PlayBillingService.class) {
                for (String[] p : sOwned.values()) {
                    if (p[0].equals(type)) {
                        skus.add(p[1]);
                        data.add(p[2]);
                        signatures.add("");
                    }
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (PlayBillingService.class) {
                return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
