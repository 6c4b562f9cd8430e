/*
 * Keeps a single pending purchase. launchPurchaseFlow records the request code and listener and
 * starts the store's buy intent. handleActivityResult is called from the activity's
 * onActivityResult; it checks the code, turns the returned extras into a response code and a
 * Purchase, and hands both to that listener. consume tells the store a product has been used and
 * only logs the answer.
 */
package com.daldavan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.BillingStandIn;

import org.json.JSONException;

/**
 * The game's billing client: starts the store's purchase screen for a product and reads the
 * store's answer. Google Play's billing service itself is a stand-in here (stubs/), which answers
 * every purchase unpaid.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabPurchaseFinishedListener {
        // purchase is null unless the store answered paid
        void onIabPurchaseFinished(int response, Purchase purchase);
    }

    private Context mContext;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mContext = context;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // A new launch replaces the previous request code and listener, so only the latest
        // purchase's result is recognised.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(BillingStandIn.getBuyIntent(act, sku, ITEM_TYPE_INAPP, extraData), requestCode);
    }

    // Returns false for a result that is not the purchase's
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This also returns false when no purchase has been launched yet.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // Missing data counts as an error, while data without a response code counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        // Both codes must be OK. data cannot be null here, because null data has already set the
        // response to the error code. In any other case the listener still gets the response, with
        // a null purchase.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                        data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            } catch (JSONException e) {
                // Purchase JSON that cannot be parsed turns the response into an error and leaves
                // purchase null.
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        Log.d("IabHelper", "purchase finished, response " + response);
        // The listener is called for every result of the matching request, whether paid or not.
        mPurchaseListener.onIabPurchaseFinished(response, purchase);
        return true;
    }

    public void consume(String sku) {
        // The store's answer goes only to the log; the method returns nothing.
        Log.d("IabHelper", "consume " + sku + ", response " + BillingStandIn.consumePurchase(mContext, sku));
    }
}
