/*
 * Drives UniBill end to end against PlayStore. Each test clears the UniBill singleton, puts gems,
 * starter and vip into the store and launches the game activity. It then checks the JSON texts
 * that UniBill sends to Unity, read back from the log by method name. PayingStore and PlayStore
 * calls set how the store answers connections, queries and billing flows, and which purchases the
 * user holds, so each test steers one path through the code. passTime(0) after a call lets the
 * work it posted run before the results are read.
 */
package com.pelmelix.unibill;

import static com.pelleria.AppTest.passTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PayingStore;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.pelleria.AppTest;
import com.pelleria.PelleRiaActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniBillTest {
    /**
     * ghost is registered with UniBill but never put into the store, so it has no details and is
     * left out of the product list.
     */
    static final String PRODUCTS = "{\"products\":[{\"productId\":\"gems\",\"type\":\"Consumable\"},"
            + "{\"productId\":\"starter\",\"type\":\"NonConsumable\"},{\"productId\":\"vip\",\"type\":\"Subscription\"},"
            + "{\"productId\":\"ghost\",\"type\":\"NonConsumable\"}]}";

    private UniBill uniBill;

    @Before
    public void setUp() throws Exception {
        Field instance = UniBill.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance field is cleared by reflection, so UniBill.instance() builds a fresh
        // object for each test instead of keeping state from the previous one.
        instance.set(null, null);
        PlayStore.reset();
        PlayStore.putProduct(product("gems", "inapp", 990000));
        PlayStore.putProduct(product("starter", "inapp", 4990000));
        PlayStore.putProduct(product("vip", "subs", 9990000));
        Robolectric.buildActivity(PelleRiaActivity.class).setup();
        uniBill = UniBill.instance();
    }

    static String product(String sku, String type, long micros) {
        // micros / 1e6 gives the displayed price: 990000 becomes €0.99, and 4990000 becomes €4.99.
        return "{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"€" + micros / 1e6
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"EUR\",\"title\":\"" + sku
                + " title\",\"description\":\"" + sku + " description\"}";
    }

    /** The texts that reached GooglePlayCallbackMonoBehaviour through this method. */
    private static List<String> sent(String method) {
        String prefix = UnityBridge.UNIBILL_GAMEOBJECT_NAME + "." + method + "(";
        List<String> texts = new ArrayList<>();
        for (String message : AppTest.unityMessages()) {
            if (message.startsWith(prefix)) {
                // The prefix and the closing parenthesis are stripped, leaving only the text
                // argument.
                texts.add(message.substring(prefix.length(), message.length() - 1));
            }
        }
        return texts;
    }

    private void initialise() throws JSONException {
        uniBill.initialise(PRODUCTS);
        passTime(0);
    }

    private JSONObject purchase(String sku) throws JSONException {
        uniBill.purchaseProduct("{\"productId\":\"" + sku + "\",\"developerPayload\":\"player-42\"}");
        passTime(0);
        // Failures are collected first, then successes, then initiated messages, and the first
        // entry is returned, so a failure wins. The log is then cleared so the next call sees only
        // its own messages.
        List<String> results = sent(UnityBridge.UNITY_METHOD_NAME_PURCHASE_FAILED);
        results.addAll(sent(UnityBridge.UNITY_METHOD_NAME_PURCHASE_SUCCESS));
        results.addAll(sent(UnityBridge.UNITY_METHOD_NAME_PURCHASE_INITIATED));
        ShadowLog.clear();
        return new JSONObject(results.get(0));
    }

    @Test
    public void initialiseSendsTheProductsWithDetails() throws JSONException {
        Purchase owned = PayingStore.givePurchase("starter", Purchase.PurchaseState.PURCHASED);
        initialise();

        JSONObject products = new JSONObject(sent(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED).get(0));
        // There are three entries, not four, because ghost is missing from the store.
        assertEquals(3, products.length());
        JSONObject gems = products.getJSONObject("gems");
        assertEquals("€0.99", gems.getString("price"));
        // priceDecimal comes from the micros amount, so 990000 gives 0.99.
        assertEquals("0.99", gems.getString("priceDecimal"));
        assertEquals("EUR", gems.getString("isoCurrencyCode"));
        assertEquals("gems title", gems.getString("localizedTitle"));
        assertEquals("gems description", gems.getString("localizedDescription"));
        // Only an owned product carries a receipt. starter's transactionId is its purchase token,
        // and the json inside its receipt is the purchase's original JSON.
        assertFalse(gems.has("receipt"));
        assertEquals("9.99", products.getJSONObject("vip").getString("priceDecimal"));
        JSONObject starter = products.getJSONObject("starter");
        assertEquals(owned.getPurchaseToken(), starter.getString("transactionId"));
        assertEquals(owned.getOriginalJson(), new JSONObject(starter.getString("receipt")).getString("json"));

        // A text without the products key throws JSONException.
        assertThrows(JSONException.class, () -> uniBill.initialise("{\"items\":[]}"));
    }

    @Test
    public void failedQueriesSendBillingNotSupportedAndDisconnectedOnesAreRetried() throws JSONException {
        PlayStore.answerQueries(BillingResponseCode.ERROR);
        initialise();
        // The failure text holds the numeric code, and 6 is the value of
        // BillingResponseCode.ERROR.
        assertEquals(List.of("Initialization failed with code 6"), sent(UnityBridge.UNITY_METHOD_NAME_BILLING_NOT_SUPPORTED));
        assertTrue(sent(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED).isEmpty());

        ShadowLog.clear();
        PlayStore.answerQueries(BillingResponseCode.SERVICE_DISCONNECTED);
        initialise();
        PlayStore.answerQueries(BillingResponseCode.OK);
        // A disconnected answer is retried after 5000 ms. At 4999 ms there is no list yet, at 5000
        // ms the list arrives, and no billing-not-supported message is sent.
        passTime(4999);
        assertTrue(sent(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED).isEmpty());
        passTime(1);
        assertEquals(1, sent(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED).size());
        assertTrue(sent(UnityBridge.UNITY_METHOD_NAME_BILLING_NOT_SUPPORTED).isEmpty());
    }

    @Test
    public void failedAndLostConnectionsAreRetriedWithGrowingDelay() throws JSONException {
        PlayStore.answerConnections(BillingResponseCode.ERROR);
        initialise();
        // Failed connections are retried with a doubling delay. The first retry at 5000 ms still
        // fails and the second comes 10000 ms later, so the list appears at 15000 ms and not at
        // 14999 ms.
        passTime(5000);
        PlayStore.answerConnections(BillingResponseCode.OK);
        passTime(9999);
        assertTrue(sent(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED).isEmpty());
        passTime(1);
        assertEquals(1, sent(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED).size());

        PlayStore.dropConnections();
        passTime(0);
        uniBill.restoreTransactions();
        // After the lost connection, the restore waits for the reconnect. That reconnect comes
        // after 5000 ms again, not after a doubled delay.
        passTime(4999);
        assertTrue(sent(UnityBridge.UNITY_METHOD_NAME_TRANSACTIONS_RESTORED).isEmpty());
        passTime(1);
        assertEquals(List.of("true"), sent(UnityBridge.UNITY_METHOD_NAME_TRANSACTIONS_RESTORED));
    }

    @Test
    public void purchasesAreRefusedWhileBusyOrOwned() throws JSONException {
        PayingStore.givePurchase("starter", Purchase.PurchaseState.PURCHASED);
        uniBill.initialise(PRODUCTS);
        // initialise ran without passTime, so this first purchase arrives before UniBill is ready
        // and is refused. The helper's passTime then lets initialisation finish, so starter is
        // refused as already owned.
        assertEquals("BILLER_NOT_READY", purchase("gems").getString("reason"));
        assertEquals("ITEM_UNAVAILABLE", purchase("starter").getString("reason"));

        // A purchase started without passTime is still in progress, so a second purchase is
        // refused as not ready.
        uniBill.purchaseProduct("{\"productId\":\"gems\",\"developerPayload\":\"player-42\"}");
        assertEquals("BILLER_NOT_READY", purchase("vip").getString("reason"));
    }

    @Test
    public void purchaseFlowOutcomesReachTheGame() throws JSONException {
        initialise();
        // A purchase text without a developerPayload throws JSONException.
        assertThrows(JSONException.class, () -> uniBill.purchaseProduct("{\"productId\":\"gems\"}"));
        // Flows left at the answer that PlayStore.reset sets end as USER_CANCELLED, reported
        // together with the productId.
        JSONObject cancelled = purchase("gems");
        assertEquals("gems", cancelled.getString("productId"));
        assertEquals("USER_CANCELLED", cancelled.getString("reason"));

        PayingStore.answerFlows(BillingResponseCode.ERROR);
        // An ERROR answer to the flow reaches the game as the reason UNKNOWN.
        assertEquals("UNKNOWN", purchase("gems").getString("reason"));

        PayingStore.letFlowsPay(Purchase.PurchaseState.PENDING);
        // A pending purchase sends only the initiated message, which carries the productId, and no
        // success is sent.
        assertEquals("starter", purchase("starter").getString("productId"));
        assertTrue(sent(UnityBridge.UNITY_METHOD_NAME_PURCHASE_SUCCESS).isEmpty());

        PayingStore.letFlowsPay(Purchase.PurchaseState.PURCHASED);
        JSONObject bought = purchase("gems");
        assertEquals("gems", bought.getString("productId"));
        // The signature field holds JSON that contains the developer payload given to
        // purchaseProduct.
        assertEquals("player-42", new JSONObject(bought.getString("signature")).getString("developerPayload"));
        // gems was bought but not finished, so it cannot be bought again.
        assertEquals("ITEM_UNAVAILABLE", purchase("gems").getString("reason"));
    }

    @Test
    public void finishTransactionConsumesConsumablesAndAcknowledgesOthers() throws JSONException {
        initialise();
        PayingStore.letFlowsPay(Purchase.PurchaseState.PURCHASED);
        String gems = purchase("gems").getString("transactionId");
        String starter = purchase("starter").getString("transactionId");

        // Finishing consumes gems, so it can be bought again. It acknowledges starter, which stays
        // owned, and the fresh product list shows starter's purchase JSON with acknowledged set to
        // true.
        uniBill.finishTransaction(gems);
        uniBill.finishTransaction(starter);
        passTime(0);
        assertEquals("gems", purchase("gems").getString("productId"));
        assertEquals("ITEM_UNAVAILABLE", purchase("starter").getString("reason"));

        initialise();
        JSONObject receipt = new JSONObject(new JSONObject(sent(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED).get(0))
                .getJSONObject("starter").getString("receipt"));
        assertTrue(new JSONObject(receipt.getString("json")).getBoolean("acknowledged"));
    }

    @Test
    public void restoreReportsOnlyNewOrChangedPurchases() throws JSONException {
        PayingStore.givePurchase("gems", Purchase.PurchaseState.PENDING);
        initialise();
        uniBill.restoreTransactions();
        passTime(0);
        // A held pending purchase gives a restored value of true but no success message.
        assertEquals(List.of("true"), sent(UnityBridge.UNITY_METHOD_NAME_TRANSACTIONS_RESTORED));
        assertTrue(sent(UnityBridge.UNITY_METHOD_NAME_PURCHASE_SUCCESS).isEmpty());

        // A purchase update outside a flow of ours: the purchases are queried again and reported.
        PayingStore.givePurchase("gems", Purchase.PurchaseState.PURCHASED);
        passTime(0);
        // The update from outside a flow reports one success and sends no further restored
        // message.
        assertEquals(1, sent(UnityBridge.UNITY_METHOD_NAME_PURCHASE_SUCCESS).size());
        assertEquals(1, sent(UnityBridge.UNITY_METHOD_NAME_TRANSACTIONS_RESTORED).size());

        uniBill.restoreTransactions();
        passTime(0);
        // Restoring again sends no second success for the unchanged purchase.
        assertEquals(1, sent(UnityBridge.UNITY_METHOD_NAME_PURCHASE_SUCCESS).size());

        PlayStore.answerQueries(BillingResponseCode.ERROR);
        uniBill.restoreTransactions();
        passTime(0);
        // A failed query makes the restore report false.
        assertEquals(List.of("true", "true", "false"), sent(UnityBridge.UNITY_METHOD_NAME_TRANSACTIONS_RESTORED));
    }

    @Test
    public void pendingPurchasesNoLongerReportedLeave() throws JSONException {
        PayingStore.givePurchase("gems", Purchase.PurchaseState.PENDING);
        PayingStore.givePurchase("starter", Purchase.PurchaseState.PENDING);
        initialise();
        // Held pending purchases stop their SKUs from being bought.
        assertEquals("ITEM_UNAVAILABLE", purchase("gems").getString("reason"));

        // An update whose query fails leaves the inventory as it was.
        PlayStore.answerQueries(BillingResponseCode.ERROR);
        PayingStore.givePurchase("vip", Purchase.PurchaseState.PENDING);
        // The update whose query fails changes nothing, so gems stays blocked.
        passTime(0);
        PlayStore.answerQueries(BillingResponseCode.OK);
        assertEquals("ITEM_UNAVAILABLE", purchase("gems").getString("reason"));

        PlayStore.takePurchase("gems");
        PlayStore.takePurchase("starter");
        // Once the store no longer holds the two pending purchases, restore drops them and their
        // flows run, ending as USER_CANCELLED under the default flow answer.
        uniBill.restoreTransactions();
        passTime(0);
        assertEquals("USER_CANCELLED", purchase("gems").getString("reason"));
        assertEquals("USER_CANCELLED", purchase("starter").getString("reason"));
    }
}
