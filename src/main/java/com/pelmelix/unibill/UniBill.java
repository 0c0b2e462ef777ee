/*
 * Connects a Unity game to Google Play Billing through one shared instance. initialise parses the
 * product list and builds the billing client. It then queues the start-up requests: in-app and
 * subscription details, in-app and subscription purchases, then the product report to Unity.
 * Finally it connects. Each successful connection resumes the queue, and failures or disconnects
 * retry with growing delays. Purchases, consumption, acknowledgement and restores run through the
 * same queue or the client's purchase listener. Results are kept in the Inventory and reported to
 * Unity as JSON through UnityBridge.
 */
package com.pelmelix.unibill;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pelmelix.unibill.billingoperations.AcknowledgePurchase;
import com.pelmelix.unibill.billingoperations.ConsumePurchase;
import com.pelmelix.unibill.billingoperations.InitializationBillingOperation;
import com.pelmelix.unibill.billingoperations.OneTimeBillingOperation;
import com.pelmelix.unibill.billingoperations.RequestPurchases;
import com.pelmelix.unibill.billingoperations.RequestSkuDetails;
import com.pelmelix.unibill.billingoperations.RestoreTransactions;
import com.pelmelix.unibill.queue.OneTimeOperation;
import com.pelmelix.unibill.queue.OperationsQueue;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniBill implements BillingClientStateListener, PurchasesUpdatedListener {

    private static UniBill instance;
    private final DelayedOperationScheduler reconnectionScheduler = new DelayedOperationScheduler();

    private final InternalPurchase internalPurchase = new InternalPurchase();
    private Inventory inventory;
    private BillingClient billingClient;
    private OperationsQueue operationsQueue;

    /**
     * The instance is created on the first call. initialise must run before any other method,
     * because the inventory, client and queue are null until then.
     */
    public static UniBill instance() {
        if (instance == null) {
            instance = new UniBill();
        }

        return instance;
    }

    /**
     * Expects a JSON object whose products array holds objects with productId and type, and throws
     * JSONException if the root or the array is malformed. The start-up operations are queued
     * before connecting, and the queue is run from onBillingSetupFinished.
     */
    public void initialise(String skusJson) throws JSONException {
        Logger.i("Initialise: %s", skusJson);

        JSONObject jsonRoot = new JSONObject(skusJson);
        JSONArray products = jsonRoot.getJSONArray("products");
        inventory = new Inventory(products);

        // enablePendingPurchases lets purchases arrive in the PENDING state, which
        // handlePendingPurchase and processPurchaseList handle.
        billingClient = BillingClient.newBuilder(getActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        operationsQueue = new OperationsQueue(billingClient);

        enqueueInitializationOperations();

        billingClient.startConnection(this);
    }

    /**
     * sendProductsList is queued last, after the four requests that fill the inventory it reads.
     */
    private void enqueueInitializationOperations() {
        operationsQueue.enqueueOperation(new InitializationBillingOperation<>(
                new RequestSkuDetails(
                        SkuDetailsParams.newBuilder()
                                .setType(BillingClient.SkuType.INAPP)
                                .setSkusList(inventory.getRegisteredInAppSkus())
                                .build(),
                        billingClient
                ),
                this::addInAppSkusDetails
        ));
        operationsQueue.enqueueOperation(new InitializationBillingOperation<>(
                new RequestSkuDetails(
                        SkuDetailsParams.newBuilder()
                                .setType(BillingClient.SkuType.SUBS)
                                .setSkusList(new ArrayList<>(inventory.registeredSubsSkus))
                                .build(),
                        billingClient
                ),
                this::addSubsSkusDetails
        ));
        operationsQueue.enqueueOperation(new InitializationBillingOperation<>(
                new RequestPurchases(BillingClient.SkuType.INAPP, billingClient),
                this::addPurchases
        ));
        operationsQueue.enqueueOperation(new InitializationBillingOperation<>(
                new RequestPurchases(BillingClient.SkuType.SUBS, billingClient),
                this::addPurchases
        ));
        operationsQueue.enqueueOperation(new OneTimeOperation<>(
                this::sendProductsList,
                inventory
        ));
    }

    /**
     * Only SKUs registered in the inventory are kept; Inventory.addSkuDetails logs and drops the
     * others.
     */
    private void addInAppSkusDetails(BillingResult result, List<SkuDetails> details) {
        inventory.addSkusDetails(details);
        Logger.i("Received %s in app skus details", Integer.toString(details.size()));
    }

    private void addSubsSkusDetails(BillingResult result, List<SkuDetails> details) {
        inventory.addSkusDetails(details);
        Logger.i("Received %s subscription skus details", Integer.toString(details.size()));
    }

    /**
     * Both the in-app and the subscription purchase queries end here, adding to the same purchase
     * map.
     */
    private void addPurchases(BillingResult result, List<Purchase> purchases) {
        inventory.addPurchases(purchases);
        Logger.i("Received %s purchases", Integer.toString(purchases.size()));
    }

    /**
     * Reports each registered SKU that has details, keyed by SKU, and leaves out SKUs without
     * details. receipt and transactionId are added only when the stored purchase is PURCHASED, so
     * pending purchases look unowned to Unity.
     */
    private void sendProductsList(Inventory inventory) {
        final JSONObject unibillInitSkus = new JSONObject();

        for (String sku : inventory.registeredSkus) {
            try {
                if (!inventory.hasSkuDetails(sku)) {
                    Logger.i("Inventory has no details for registered sku %s. Skipping.", sku);
                    continue;
                }

                SkuDetails details = inventory.getSkuDetails(sku);


                JSONObject skuInfo = new JSONObject();
                skuInfo.put("price", details.getPrice());
                skuInfo.put("localizedTitle", details.getTitle());
                skuInfo.put("localizedDescription", details.getDescription());
                // Converts micros to units: for example, 1990000 divided by 1000000 gives 1.99.
                // toPlainString keeps the result free of exponent notation.
                skuInfo.put("priceDecimal", new BigDecimal(details.getPriceAmountMicros()).divide(new BigDecimal(1000000)).toPlainString());
                skuInfo.put("isoCurrencyCode", details.getPriceCurrencyCode());

                if (inventory.hasPurchase(sku)) {
                    Purchase purchase = inventory.getPurchase(sku);

                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        Logger.i("Skipping purchase " + purchase.getPurchaseToken() + " state " + purchase.getPurchaseState());
                    } else {
                        skuInfo.put("receipt", Utils.encodeReceipt(purchase));
                        skuInfo.put("transactionId", purchase.getPurchaseToken());
                    }
                }

                // A JSONException drops only the SKU being built; the loop goes on with the rest.
                unibillInitSkus.put(sku, skuInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String jsonSkus = unibillInitSkus.toString();
        Logger.i("Finished initialization. Sending response: %s", jsonSkus);
        UnityBridge.sendMessageToUnityUnibillManager(UnityBridge.UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED, jsonSkus);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        int responseCode = result.getResponseCode();
        Logger.i("Billing client setup finished. Response code: %s", Integer.toString(responseCode));
        // On success the backoff returns to 5 seconds and the queue resumes. On failure,
        // reconnecting is retried after the current delay, which then doubles up to 60 seconds.
        if(responseCode == BillingClient.BillingResponseCode.OK){
            reconnectionScheduler.resetDelay();
            operationsQueue.tryRunNextOperation();
        } else {
            Logger.i("Failed to setup billing client. Retrying in %s milliseconds",
                    Integer.toString(reconnectionScheduler.getDelay()));
            reconnectionScheduler.schedule(() -> billingClient.startConnection(this));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Logger.i("Billing service disconnected. Trying to reconnect in %s",
                Integer.toString(reconnectionScheduler.getDelay()));
        // The scheduler ignores this request if a reconnect is already waiting, so a disconnect
        // and a failed setup don't start two connections.
        reconnectionScheduler.schedule(() -> billingClient.startConnection(this));
    }

    /**
     * transactionId may be a purchase token or an order ID. The call is ignored while a purchase
     * flow is active or when no stored purchase matches. Consumables are consumed and removed from
     * the inventory once consumption succeeds. Other purchases are acknowledged unless already
     * acknowledged, and they stay in the inventory.
     */
    public void finishTransaction(String transactionId) {
        Logger.i("Finish transaction:%s", transactionId);

        if (checkPurchaseInProgress()) return;

        Purchase purchase = inventory.findPurchaseByTransactionId(transactionId);
        if (purchase == null) {
            return;
        }

        if (inventory.registeredConsumableSkus.contains(purchase.getSku())) {
            Logger.i("Consuming %s", purchase.getSku());
            final ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            operationsQueue.enqueueOperation(new OneTimeBillingOperation<>(
                    new ConsumePurchase(consumeParams, billingClient),
                    this::handleConsumptionResult
            ));
        } else {
            if(!purchase.isAcknowledged()) {
                Logger.i("Acknowledging %s", purchase.getSku());
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                operationsQueue.enqueueOperation(new OneTimeBillingOperation<>(
                        new AcknowledgePurchase(acknowledgePurchaseParams, billingClient),
                        this::handleAcknowledgeResult
                ));
            }
        }
    }

    /**
     * Returns true, and logs, while a purchase flow started by purchaseProduct is active.
     */
    private boolean checkPurchaseInProgress() {
        if (internalPurchase.inProgress()) {
            Logger.i("Discarding operation. Purchase is in progress");
        }

        return internalPurchase.inProgress();
    }

    /**
     * token is the consumed purchase token. On OK the matching stored purchase is removed, which
     * makes the SKU purchasable again, since checkIfCanStartPurchaseFlow refuses SKUs with a
     * stored purchase.
     */
    private void handleConsumptionResult(BillingResult result, String token) {
        final int responseCode = result.getResponseCode();

        Logger.i("Consuming finished :%s", Integer.toString(responseCode));
        Logger.i(token);
        if(responseCode == BillingClient.BillingResponseCode.OK){
            Purchase purchase = inventory.findPurchaseByToken(token);
            inventory.removePurchase(purchase.getSku());
        }
    }

    /**
     * Only logs the response code; the inventory is not changed.
     */
    private void handleAcknowledgeResult(BillingResult result, Integer responseCode) {
        Logger.i("Acknowledging finished :%s", Integer.toString(responseCode));
    }

    /**
     * The queued query ends in handleRestoredTransactions, which sends onTransactionsRestored as
     * "true" or "false". If a purchase flow is active, the request is dropped and Unity gets no
     * reply.
     */
    public void restoreTransactions() {
        Logger.i("Restoring transactions");

        if (checkPurchaseInProgress()) return;

        operationsQueue.enqueueOperation(new OneTimeBillingOperation<>(
                new RestoreTransactions(billingClient),
                this::handleRestoredTransactions
        ));
    }

    private void handleRestoredTransactions(BillingResult result, List<Purchase> restoredPurchases) {
        final int responseCode = result.getResponseCode();

        if(responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchaseList(restoredPurchases);
            UnityBridge.sendMessageToUnityUnibillManager(UnityBridge.UNITY_METHOD_NAME_TRANSACTIONS_RESTORED, "true");
        } else {
            UnityBridge.sendMessageToUnityUnibillManager(UnityBridge.UNITY_METHOD_NAME_TRANSACTIONS_RESTORED, "false");
        }
    }

    /**
     * Merges a fresh purchase list into the inventory. New tokens and tokens whose state changed
     * are stored. Stored pending purchases missing from the list are dropped as cancelled. Only
     * the new or changed purchases that are now PURCHASED are reported to Unity. For example, a
     * token that was PENDING and is now PURCHASED counts as changed and is reported once, while an
     * unchanged token is not reported again.
     */
    private void processPurchaseList(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }

        List<String> availablePurchaseTokens = new ArrayList<>();
        List<Purchase> updatedPurchases = new ArrayList<>();

        for (Purchase restoredPurchase : purchases) {
            availablePurchaseTokens.add(restoredPurchase.getPurchaseToken());

            Purchase currentPurchase = inventory.findPurchaseByToken(restoredPurchase.getPurchaseToken());

            boolean newPurchase = currentPurchase == null;
            boolean stateChanged = !newPurchase &&
                    currentPurchase.getPurchaseState() != restoredPurchase.getPurchaseState();

            if (newPurchase || stateChanged) {
                // Replaces any stored purchase for the same SKU.
                inventory.addPurchase(restoredPurchase);

                updatedPurchases.add(restoredPurchase);
            }
        }

        // Remove pending purchases that are no longer reported (cancelled)
        List<Purchase> currentPendingPurchases = inventory.getPendingPurchases();
        // Iterates the copy from getPendingPurchases, so removing inside the loop is allowed, and
        // removePurchase drops a pending purchase even when it is not consumable.
        for (Purchase pendingPurchase : currentPendingPurchases) {
            if (!availablePurchaseTokens.contains(pendingPurchase.getPurchaseToken())) {
                Logger.i("Pending purchase canceled " + pendingPurchase.getSku() + ", " + pendingPurchase.getPurchaseToken());
                inventory.removePurchase(pendingPurchase.getSku());
            }
        }

        for (Purchase purchase : updatedPurchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Logger.i("Skipping updated purchase " + purchase.getPurchaseToken() + " state " + purchase.getPurchaseState());
                continue;
            }

            notifyUnityOfPurchase(purchase);
        }
    }

    private void notifyUnityOfPurchase(Purchase purchase) {
        Logger.i("notifyUnityOfPurchase");

        final String purchaseJson = Utils.encodePurchaseDescription(purchase);
        Logger.i(purchaseJson);

        UnityBridge.sendMessageToUnityUnibillManager(UnityBridge.UNITY_METHOD_NAME_PURCHASE_SUCCESS, purchaseJson);
    }

    public void purchaseProduct(String jsonPurchaseInfo) throws JSONException {
        JSONObject jsonRoot = new JSONObject(jsonPurchaseInfo);
        String sku = jsonRoot.getString("productId");
        Logger.i("Purchasing %s", sku);

        PurchaseFailureReason failure = checkIfCanStartPurchaseFlow(sku);
        if (failure != null) {
            UnityBridge.sendMessageToUnityUnibillManager(
                    UnityBridge.UNITY_METHOD_NAME_PURCHASE_FAILED,
                    PurchaseFailedEvent.jsonEncodePurchaseFailure(
                            sku,
                            failure,
                            null
                    )
            );
            return;
        }

        String developerPayload = jsonRoot.getString("developerPayload");

        // The flow is marked active before launching, so onPurchasesUpdated treats the next update
        // as this purchase. Only handleFailedPurchase, handleSucceededPurchase and
        // handlePendingPurchase clear it.
        internalPurchase.start(sku);

        final SkuDetails skuDetails = inventory.getSkuDetails(sku);
        final BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(developerPayload);
        
        billingClient.launchBillingFlow(getActivity(), flowParamsBuilder.build());
    }

    /**
     * Returns null when the purchase may start. Checks run in order, so a busy queue is reported
     * before an active flow or an owned item.
     */
    private PurchaseFailureReason checkIfCanStartPurchaseFlow(String sku) {
        if (operationsQueue.isBusy()) {
            Logger.i("Another operation is in progress! Failing purchase...");
            return PurchaseFailureReason.BILLER_NOT_READY;
        }

        if (internalPurchase.inProgress()) {
            Logger.i("Another purchase is in progress! Failing purchase...");
            return PurchaseFailureReason.BILLER_NOT_READY;
        }

        // A consumable stays here until its consumption succeeds; other purchased SKUs stay for
        // good.
        if (inventory.hasPurchase(sku)) {
            Logger.i("Trying to purchase already owned item! Failing purchase...");
            return PurchaseFailureReason.ITEM_UNAVAILABLE;
        }

        return null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (purchases == null) {
            purchases = new ArrayList<>();
        }

        // Without an active flow, the update's own list is not used. A full purchase query is
        // queued instead and merged through processPurchaseList, and no onTransactionsRestored
        // message is sent.
        if (!internalPurchase.inProgress()) {
            Logger.i("External purchase update");

            operationsQueue.enqueueOperation(new OneTimeBillingOperation<>(
                    new RestoreTransactions(billingClient),
                    (updateResult, restoredPurchases) -> {
                        if (updateResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            processPurchaseList(restoredPurchases);
                        }
                    }
            ));
            return;
        }

        int responseCode = result.getResponseCode();
        Logger.i("Purchases updated: %s", Integer.toString(responseCode));
        if(responseCode == BillingClient.BillingResponseCode.OK){
            // During a flow, an OK update that lacks the flow's SKU is ignored, and the flow stays
            // active.
            if (!Utils.purchasesContainsSku(purchases, internalPurchase.getSku())) {
                Logger.i("Ignoring external purchase update during internal purchase.");
                return;
            }

            Purchase productPurchase = Utils.getPurchaseBySku(purchases, internalPurchase.getSku());
            // Any state other than PURCHASED, such as PENDING, is reported to Unity as initiated.
            if (productPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handleSucceededPurchase(purchases);
            } else {
                handlePendingPurchase(productPurchase);
            }
        } else {
            handleFailedPurchase(result);
        }
    }

    private void handleFailedPurchase(BillingResult result) {
        final int responseCode = result.getResponseCode();

        Logger.i("Purchase failure. Response code :%s", Integer.toString(responseCode));

        PurchaseFailureReason failureReason = PurchaseFailureReason.UNKNOWN;

        // -1005 is treated as a user cancellation as well
        if (responseCode == -1005 || responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            failureReason = PurchaseFailureReason.USER_CANCELLED;
        }

        // The JSON is built before complete() clears the SKU; external_purchase is used only if
        // the SKU is null.
        String jsonParams = PurchaseFailedEvent.jsonEncodePurchaseFailure(
                (internalPurchase.getSku() != null) ? internalPurchase.getSku() : "external_purchase", 
                failureReason, 
                result.getDebugMessage());

        internalPurchase.complete();

        UnityBridge.sendMessageToUnityUnibillManager(
                UnityBridge.UNITY_METHOD_NAME_PURCHASE_FAILED,
                jsonParams
        );
    }

    private void handleSucceededPurchase(List<Purchase> purchases) {
        Logger.i("Product purchased successfully!");

        internalPurchase.complete();
        // The whole update list is merged, so any other purchases it carries are stored and
        // reported too.
        processPurchaseList(purchases);
    }

    private void handlePendingPurchase(Purchase purchase) {
        Logger.i("Purchase started successfully. Waiting for pending status to resolve.");

        // The pending purchase is only reported to Unity, not stored in the inventory, until a
        // later query brings it in.
        internalPurchase.complete();
        final String purchaseJson = Utils.encodePurchaseDescription(purchase);
        Logger.i(purchaseJson);
        UnityBridge.sendMessageToUnityUnibillManager(UnityBridge.UNITY_METHOD_NAME_PURCHASE_INITIATED, purchaseJson);
    }

    /**
     * Unity's current activity is used both to build the client and to launch the billing flow.
     */
    private Activity getActivity(){
        return UnityPlayer.currentActivity;
    }
}
