/*
 * Drives MainActivity through DemoGLSurfaceView.onNativeMessage, the entry the engine uses, and
 * checks what comes back: started intents, lines on the captured engine stream, rows in the order
 * database and values in the "share" preferences. Each test gets a fresh activity from setUp. send
 * drains the main looper so that posted work has run before any assertion. cache seeds orders
 * through mDBManager with the JSON body from json, and orders reads them back.
 */
package com.daldavan.tgusa;

import static com.daldavan.tgusa.GameRun.device;
import static com.daldavan.tgusa.GameRun.engine;
import static com.daldavan.tgusa.GameRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.calnetec.templegate.DemoGLSurfaceView;
import com.daldavan.util.googleiapOrderListEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The engine's messages that MainActivity answers, and the order database. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Saved when the test object is built and put back in tearDown, so a System.out replacement
     * made during a test does not carry over.
     */
    private final PrintStream out = System.out;
    private ByteArrayOutputStream engine;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        device();
        main = start().get();
        engine = engine();
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    // The engine's call: the id, then the parameters from index 1
    private static void send(String... params) {
        // params[0] is parsed as the message id and also kept in the array, so parameters begin at
        // index 1; a non-numeric id throws NumberFormatException.
        DemoGLSurfaceView.onNativeMessage(Integer.parseInt(params[0]), params);
        // Runs everything queued on the main looper, so work the message posted has finished
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String engineSaid() throws Exception {
        // Holds every line written so far, so tests check with contains rather than equality.
        return engine.toString("UTF-8");
    }

    private static String json(String orderId) {
        // Fixed productId gem100, purchaseTime 1700000000000 and developerPayload s7; the purchase
        // test expects these back in the iap_order and iap_time columns.
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"gem100\",\"purchaseTime\":1700000000000,\"developerPayload\":\"s7\"}";
    }

    private void cache(String orderId) {
        googleiapOrderListEntity order = new googleiapOrderListEntity();
        order.setOrigin(json(orderId));
        order.setSign("sig");
        order.setOrderId(orderId);
        main.mDBManager.add(order);
    }

    private String orders() {
        StringBuilder sb = new StringBuilder();
        Cursor c = main.mDBManager.queryOrderList();
        while (c.moveToNext()) {
            // Joins order_id values in cursor order with spaces; trim drops the trailing space,
            // and an empty table gives an empty string.
            sb.append(c.getString(c.getColumnIndexOrThrow("order_id"))).append(' ');
        }
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void findUsOnOpensTheUrlInABrowser() {
        send("567", "http://localhost/tg");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/tg", browser.getDataString());
    }

    @Test
    public void facebookLoginAnswersTheEngineAndShareSendsTheJoinedText() throws Exception {
        send("310");
        // Nothing stands between facebookToken and the newline, since FacebookStandIn.login calls
        // back with a null token.
        assertTrue(engineSaid().contains("engine: nativeSetString facebookToken \n"));
        send("876", "a", "b", "c");
        send("976", "/sdcard/p.png");
        // FacebookStandIn.share starts a chooser, so the ACTION_SEND intent sits in its
        // EXTRA_INTENT; message 876's parameters come out joined with @.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a@b@c", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("/sdcard/p.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void purchaseHandsUnfinishedOrdersFirstAndCachesOnlyAPaidAnswer() throws Exception {
        cache("GPA.0");
        // The sku is at index 1 and the payload at index 7; the cached GPA.0 body must reach the
        // engine before the buy screen opens.
        send("131", "gem100", "", "", "", "", "", "s7");
        assertTrue(engineSaid().contains("engine: nativeGoogleIapOrder " + json("GPA.0")));
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10001, buy.requestCode);
        assertEquals("gem100", buy.intent.getStringExtra("ITEM_ID"));
        assertEquals("s7", buy.intent.getStringExtra("DEVELOPER_PAYLOAD"));

        // the store stand-in answers
        Activity store = Robolectric.buildActivity(BillingStandIn.class, buy.intent).setup().get();
        // BillingStandIn sets RESULT_CANCELED with RESPONSE_CODE 1, so nothing new is cached.
        shadowOf(main).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals("GPA.0", orders());

        // a paid answer, as only a test makes it
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json("GPA.1"))
                .putExtra("INAPP_DATA_SIGNATURE", "sig1");
        // RESULT_OK with RESPONSE_CODE 0 is cached after GPA.0, and the engine gets the JSON
        // followed by a separate sign line.
        shadowOf(main).receiveResult(buy.intent, Activity.RESULT_OK, paid);
        assertEquals("GPA.0 GPA.1", orders());
        assertTrue(engineSaid().contains("engine: nativeGoogleIapOrder " + json("GPA.1") + "\nengine: nativeGoogleIapOrder sign sig1"));
        Cursor c = main.mDBManager.queryOrderList();
        c.moveToLast();
        assertEquals("gem100", c.getString(c.getColumnIndexOrThrow("iap_order")));
        assertEquals("1700000000000", c.getString(c.getColumnIndexOrThrow("iap_time")));
        assertEquals("inapp", c.getString(c.getColumnIndexOrThrow("iap_type")));
        c.close();
    }

    @Test
    public void chargeUiHandsCachedOrdersAgainAndRemoveOrderDeletesOne() throws Exception {
        cache("GPA.1");
        cache("GPA.2");
        send("4002");
        // Message 4002 resends every cached body, and message 4001 with an order id and a sku
        // deletes that order.
        assertTrue(engineSaid().contains("engine: nativeGoogleIapOrder " + json("GPA.1")));
        assertTrue(engineSaid().contains("engine: nativeGoogleIapOrder " + json("GPA.2")));
        send("4001", "GPA.1", "gem100");
        assertEquals("GPA.2", orders());
    }

    @Test
    public void orderDatabaseReplacesTheSamePurchase() {
        cache("GPA.1");
        // The second add of GPA.1 replaces the first, so three adds leave two rows.
        cache("GPA.1");
        cache("GPA.2");
        assertEquals("GPA.1 GPA.2", orders());
        main.mDBManager.delete("GPA.1");
        assertEquals("GPA.2", orders());
    }

    @Test
    public void pushUrlAndEnterGameAreKept() {
        send("605", "http://localhost/push", "key1");
        send("606", "s1", "r1", "Server 1", "Role 1");
        send("603", "12");
        SharedPreferences share = main.getSharedPreferences("share", Activity.MODE_PRIVATE);
        assertEquals("http://localhost/push", share.getString("extNotifyUrl", null));
        assertEquals("key1", share.getString("extNotifyAppkey", null));
        assertEquals("s1", share.getString("serverId", null));
        assertEquals("r1", share.getString("roleId", null));
        assertEquals("Server 1", share.getString("serverName", null));
        assertEquals("Role 1", share.getString("roleName", null));
    }
}
