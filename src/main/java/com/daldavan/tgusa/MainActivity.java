/*
 * Runs the game's activity and its Google Play purchases. onCreate publishes this instance as the
 * static main, builds the billing helper and the order database, and then starts the base with
 * MainNativeMessageHandler; the static googleIap and removeCachedOrder depend on main being set. A
 * purchase goes from googleIap to the store screen, then onActivityResult, then IabHelper, then
 * mPurchaseFinishedListener, which stores the order and hands its JSON and signature to the
 * engine. removeCachedOrder drops the order once it is credited, and doUnFinishOrder resends
 * whatever is still stored.
 */
package com.daldavan.tgusa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import com.calnetec.templegate.BaseActivity;
import com.calnetec.templegate.DemoGLSurfaceView;
import com.daldavan.util.GoogleIApDBManager;
import com.daldavan.util.IabHelper;
import com.daldavan.util.Purchase;
import com.daldavan.util.googleiapOrderListEntity;
import com.facebook.FacebookStandIn;

public class MainActivity extends BaseActivity {

    public static MainActivity main;
    GoogleIApDBManager mDBManager;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // main is set first so that the static entry points reach this instance.
        main = this;
        mIapHelper = new IabHelper(this);
        mDBManager = new GoogleIApDBManager(this);
        initBase(new MainNativeMessageHandler());
    }

    public void FaceBookLogin() {
        FacebookStandIn.login(this, new FacebookStandIn.LoginCallback() {
            public void onLogin(String accessToken) {
                // A null token becomes an empty string, and setNativeString holds it until the
                // engine's strings are uploaded.
                DemoGLSurfaceView.setNativeString("facebookToken", accessToken == null ? "" : accessToken);
            }
        });
    }

    public void FaceBookShare(String text, String picture) {
        FacebookStandIn.share(this, text, picture);
    }

    // The server id goes with the purchase as its developer payload
    public static void googleIap(String productId, String serverId) {
        // RC_REQUEST is the code that handleActivityResult later matches to pick out this
        // purchase's result.
        main.mIapHelper.launchPurchaseFlow(main, productId, RC_REQUEST, main.mPurchaseFinishedListener, serverId);
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(int response, Purchase purchase) {
            if (purchase == null || !verifyDeveloperPayload(purchase)) {
                return;
            }
            // Cached until the game server has credited it (MESSAGE_REMOVE_ORDER)
            googleiapOrderListEntity order = new googleiapOrderListEntity();
            order.setOrigin(purchase.getOriginalJson());
            order.setSign(purchase.getSignature());
            order.setiaptime(String.valueOf(purchase.getPurchaseTime()));
            order.setorder(purchase.getSku());
            order.setType(purchase.getItemType());
            order.setOrderId(purchase.getOrderId());
            // The order is saved before the engine sees it, so an order the server never confirms
            // is still there for doUnFinishOrder.
            mDBManager.add(order);
            nativeGoogleIapOrder(purchase.getOriginalJson(), purchase.getSignature());
            onGooglePayProductPurchased(purchase.getSku());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper takes only its own request's result; any other result goes to the base
        // activity.
        if (!mIapHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The order row is removed by order id, while the store purchase is consumed by product id.
     */
    public static void removeCachedOrder(String orderId, String productId) {
        main.mDBManager.delete(orderId);
        main.mIapHelper.consume(productId);
    }

    // Hands every cached order to the engine again
    public void doUnFinishOrder() {
        Cursor c = mDBManager.queryOrderList();
        while (c.moveToNext()) {
            // Each stored row gives back the purchase JSON and signature exactly as the listener
            // first sent them.
            nativeGoogleIapOrder(c.getString(c.getColumnIndexOrThrow("iap_orgin")),
                    c.getString(c.getColumnIndexOrThrow("iap_sign")));
        }
        c.close();
    }

    public void setExtNotifyUrl(String url, String appkey) {
        // Kept in the same "share" preferences file as notifyUserIdAndServer uses.
        SharedPreferences.Editor editor = getSharedPreferences("share", Activity.MODE_PRIVATE).edit();
        editor.putString("extNotifyUrl", url);
        editor.putString("extNotifyAppkey", appkey);
        editor.commit();
    }

    public void notifyUserIdAndServer(String serverId, String roleId, String serverName, String roleName) {
        SharedPreferences.Editor editor = getSharedPreferences("share", Activity.MODE_PRIVATE).edit();
        editor.putString("serverId", serverId);
        editor.putString("roleId", roleId);
        editor.putString("serverName", serverName);
        editor.putString("roleName", roleName);
        editor.commit();
    }

    public static native void nativeGoogleIapOrder(String orgin, String sign);
}
