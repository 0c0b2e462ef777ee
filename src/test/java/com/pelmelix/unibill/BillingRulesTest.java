/*
 * Tests the billing parts beneath UniBill one at a time: the operations queue that runs work over
 * a BillingClient, the retry delay scheduler, the inventory of registered SKUs, and the guard that
 * allows one purchase in flight. Queue operations are built from scripted outcomes and record
 * their names in runs, so each assertion on runs shows both which operations ran and in what
 * order. Time passes only through passTime, so retries happen exactly when the test moves the
 * clock.
 */
package com.pelmelix.unibill;

import static com.pelleria.AppTest.passTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pelmelix.unibill.queue.OperationsQueue;
import com.pelmelix.unibill.queue.QueueableOperation;
import com.pelmelix.unibill.queue.QueueableOperationResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    private final List<String> runs = new ArrayList<>();

    /** An operation that records its runs and reports the given outcomes, one a run. */
    private QueueableOperation operation(String name, QueueableOperationResult... outcomes) {
        // Each run takes the next scripted outcome. Running an operation more times than it has
        // outcomes would throw from the iterator.
        Iterator<QueueableOperationResult> next = List.of(outcomes).iterator();
        return listener -> {
            runs.add(name);
            listener.onQueueableOperationResult(next.next());
        };
    }

    private static Purchase purchase(String sku, String token, String orderId, int state) throws JSONException {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"orderId\":\"" + orderId
                + "\",\"purchaseState\":" + state + "}", "signature");
    }

    @Test
    public void queueRunsInOrderWhenReadyRetriesAtTheHeadAndBreaks() {
        PlayStore.reset();
        // The purchases listener does nothing here, because only the queue's handling of outcomes
        // is under test.
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build();
        OperationsQueue queue = new OperationsQueue(client);
        queue.enqueueOperation(operation("a", QueueableOperationResult.SUCCESS));
        queue.enqueueOperation(operation("b", QueueableOperationResult.FAILURE_RETRY, QueueableOperationResult.SUCCESS));
        queue.enqueueOperation(operation("c", QueueableOperationResult.FAILURE));
        queue.enqueueOperation(operation("d", QueueableOperationResult.SUCCESS));
        // Nothing runs before the client connects, and the queue reports busy while it holds work.
        assertTrue(runs.isEmpty());
        assertTrue(queue.isBusy());

        BillingClientStateListener connected = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The queue is driven from the connection callback, so it starts running once
                // setup finishes.
                queue.tryRunNextOperation();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        };
        client.startConnection(connected);
        passTime(0);
        // a succeeds and b asks for a retry, which stops the queue with b still at its head.
        assertEquals(List.of("a", "b"), runs);
        assertTrue(queue.isBusy());
        passTime(5000);
        // Within 5000 ms b runs again and succeeds. c fails without a retry and is dropped, d
        // still runs, and the queue ends idle.
        assertEquals(List.of("a", "b", "b", "c", "d"), runs);
        assertFalse(queue.isBusy());

        PlayStore.dropConnections();
        passTime(0);
        // e reports a breaking failure, which drops f without running it and leaves the queue
        // idle. g, enqueued while connected and idle, runs at once without any passTime.
        queue.enqueueOperation(operation("e", QueueableOperationResult.FAILURE_BREAKING));
        queue.enqueueOperation(operation("f", QueueableOperationResult.SUCCESS));
        client.startConnection(connected);
        passTime(0);
        assertFalse(queue.isBusy());
        queue.enqueueOperation(operation("g", QueueableOperationResult.SUCCESS));
        assertEquals(List.of("a", "b", "b", "c", "d", "e", "g"), runs);
    }

    @Test
    public void retryDelayDoublesUpToAMinuteAndDropsCallsWhilePending() {
        DelayedOperationScheduler scheduler = new DelayedOperationScheduler();
        List<Integer> delays = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // The second schedule arrives while the first is still pending and is dropped, so each
            // round records a single run.
            scheduler.schedule(() -> runs.add("run"));
            scheduler.schedule(() -> runs.add("dropped"));
            // The delay read after each schedule is the one for the next call. 5000 is used first
            // and doubled to 10000, then 20000 and 40000, capped at 60000. Each 60000 ms pass
            // covers every delay used, so all five runs happen.
            delays.add(scheduler.getDelay());
            passTime(60000);
        }
        assertEquals(List.of(10000, 20000, 40000, 60000, 60000), delays);
        assertEquals(List.of("run", "run", "run", "run", "run"), runs);
        scheduler.resetDelay();
        assertEquals(5000, scheduler.getDelay());
    }

    @Test
    public void inventoryKeepsOnlyRegisteredSkusAndRemovesOnlyConsumables() throws JSONException {
        // The entry without a productId is skipped, so three SKUs register. starter has no type
        // and still counts as in-app, while the subscription vip does not.
        Inventory inventory = new Inventory(new JSONArray("[{\"productId\":\"gems\",\"type\":\"Consumable\"},"
                + "{\"productId\":\"vip\",\"type\":\"Subscription\"},{\"productId\":\"starter\"},{\"type\":\"Consumable\"}]"));
        assertEquals(3, inventory.registeredSkus.size());
        assertEquals(List.of("gems", "starter"), inventory.getRegisteredInAppSkus().stream().sorted().toList());

        // Details and purchases for SKUs that were never registered are ignored.
        inventory.addSkuDetails(new SkuDetails("{\"productId\":\"unknown\",\"type\":\"inapp\"}"));
        inventory.addSkuDetails(new SkuDetails("{\"productId\":\"gems\",\"type\":\"inapp\"}"));
        assertFalse(inventory.hasSkuDetails("unknown"));
        assertTrue(inventory.hasSkuDetails("gems"));

        inventory.addPurchase(purchase("unknown", "t0", "o0", Purchase.PurchaseState.PURCHASED));
        inventory.addPurchase(purchase("gems", "t1", "o1", Purchase.PurchaseState.PENDING));
        inventory.addPurchase(purchase("starter", "t2", "o2", Purchase.PurchaseState.PURCHASED));
        assertFalse(inventory.hasPurchase("unknown"));
        // A purchase is found by either its token or its order id. t9 matches neither, so the
        // lookup gives null.
        assertEquals("gems", inventory.findPurchaseByTransactionId("t1").getSku());
        assertEquals("starter", inventory.findPurchaseByTransactionId("o2").getSku());
        assertNull(inventory.findPurchaseByTransactionId("t9"));
        assertEquals(1, inventory.getPendingPurchases().size());

        // Only the consumable gems is removed. starter, registered without a type, stays.
        inventory.removePurchase("gems");
        inventory.removePurchase("starter");
        assertFalse(inventory.hasPurchase("gems"));
        assertTrue(inventory.hasPurchase("starter"));
    }

    @Test
    public void internalPurchaseStartsAndCompletesInTurn() {
        InternalPurchase purchase = new InternalPurchase();
        // Calling complete before start throws IllegalStateException, and so does a second start
        // while a purchase is in progress.
        assertThrows(IllegalStateException.class, purchase::complete);
        purchase.start("gems");
        assertThrows(IllegalStateException.class, () -> purchase.start("vip"));
        purchase.complete();
        assertFalse(purchase.inProgress());
    }
}
