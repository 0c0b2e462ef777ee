package com.android.billingclient.api;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.ArrayList;
import java.util.List;

/** Tests only: makes PlayStore, the store stand-in, paid, through its own state and calls. */
public final class PayingStore {

    /**
     * The user holds a purchase of the SKU in this state, made outside the app (a purchase already
     * held keeps its token), and the connected clients are told.
     */
    public static Purchase givePurchase(String sku, int purchaseState) {
        Purchase purchase = PlayStore.buy(sku, purchaseState, null);
        List<Purchase> updated = new ArrayList<>();
        updated.add(purchase);
        for (BillingClient client : PlayStore.clients) {
            client.notifyPurchasesUpdated(BillingResponseCode.OK, updated);
        }
        return purchase;
    }

    /** Billing flows pay, and their purchase is in this state. */
    public static void letFlowsPay(int purchaseState) {
        PlayStore.flowAnswer = BillingResponseCode.OK;
        PlayStore.flowPurchaseState = purchaseState;
    }

    /** Billing flows end with this response code. */
    public static void answerFlows(int responseCode) {
        PlayStore.flowAnswer = responseCode;
    }
}
