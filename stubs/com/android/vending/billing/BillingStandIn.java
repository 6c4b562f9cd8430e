package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play's billing service, which cannot be had here. Its purchase screen
 * answers every purchase as cancelled by the user, so nothing is ever paid, and it owns no
 * purchase that could be consumed.
 */
public class BillingStandIn extends Activity {

    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static Intent getBuyIntent(Context context, String sku, String type, String developerPayload) {
        return new Intent(context, BillingStandIn.class).putExtra("ITEM_ID", sku)
                .putExtra("ITEM_TYPE", type).putExtra("DEVELOPER_PAYLOAD", developerPayload);
    }

    public static int consumePurchase(Context context, String sku) {
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED));
        finish();
    }
}
