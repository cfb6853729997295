package com.ixtazo.twpublishing.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks of a purchase: Google Play's RSA signature against the app's public key, and the
 * app's own developer payload.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    /**
     * True only when the data carries a valid signature of the key. Without a key, data or
     * signature nothing is verified.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }

    /**
     * The purchase carries a payload this app wrote (a DeveloperPayload).
     */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        return new DeveloperPayload(purchase.getDeveloperPayload()).getProductId() != null;
    }
}
