/*
 * Parses the store's purchase JSON once, at construction, and keeps the original text and
 * signature unchanged next to the parsed order id, product id, time and developer payload. The
 * item type comes from the caller, not from the JSON. Invalid JSON makes the constructor throw
 * JSONException.
 */
package com.daldavan.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the store reports it: its JSON and the store's signature of it. */
public class Purchase {

    private String mItemType;
    private String mOriginalJson;
    private String mSignature;
    private String mOrderId;
    private String mSku;
    private long mPurchaseTime;
    private String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString and optLong turn a missing field into an empty string or 0 rather than an
        // error.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
