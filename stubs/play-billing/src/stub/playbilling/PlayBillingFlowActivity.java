/*
 * Stand-in for Google Play's purchase screen, not the real library. It shows nothing and ends at
 * once: unpaid (RESULT_CANCELED) unless a test paid for the SKU (PlayBillingService.givePurchase).
 */
package stub.playbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayBillingFlowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String data = PlayBillingService.pay(in.getStringExtra("packageName"), in.getStringExtra("sku"),
                in.getStringExtra("type"), in.getStringExtra("developerPayload"));
        Intent result = new Intent();
        if (data == null) {
            result.putExtra("RESPONSE_CODE", PlayBillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra("RESPONSE_CODE", PlayBillingService.RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            result.putExtra("INAPP_DATA_SIGNATURE", "");
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
