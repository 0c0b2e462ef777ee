/*
 * The answers come from PlayStore's settable response codes and lists, not from a store service,
 * and no call here binds to a service or opens any screen.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing library's BillingClient. It talks to PlayStore, the stand-in for
 * the store, and answers asynchronous calls on the main looper, as the library does.
 */
public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the library binds to the store's service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        post(() -> {
            ready = PlayStore.connectionAnswer == BillingResponseCode.OK;
            if (ready) {
                PlayStore.clients.add(this);
            }
            stateListener.onBillingSetupFinished(result(PlayStore.connectionAnswer));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers the purchases of one type that the store holds for this user. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        int code = queryCode();
        if (code != BillingResponseCode.OK) {
            return new Purchase.PurchasesResult(result(code), null);
        }
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : PlayStore.purchases) {
            SkuDetails product = PlayStore.product(purchase.getSku());
            if (product != null && product.getType().equals(skuType)) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(code), owned);
    }

    /** Answers the catalog's products of the requested type and SKUs. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        int code = queryCode();
        List<SkuDetails> details = new ArrayList<>();
        for (SkuDetails product : PlayStore.catalog) {
            if (product.getType().equals(params.skuType) && params.skusList.contains(product.getSku())) {
                details.add(product);
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? details : null));
    }

    /** A consumed purchase leaves the store, so its product can be bought again. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = ready ? PlayStore.consume(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> responseListener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = ready ? PlayStore.acknowledge(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }

    /**
     * The flow's outcome reaches the PurchasesUpdatedListener: USER_CANCELED unless a test lets
     * flows pay.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen opens, while the library shows the
        // store's checkout over that activity.
        int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : params.skuDetails == null ? BillingResponseCode.ERROR : PlayStore.flowAnswer;
        List<Purchase> bought = null;
        if (code == BillingResponseCode.OK) {
            bought = new ArrayList<>();
            bought.add(PlayStore.buy(params.skuDetails.getSku(), PlayStore.flowPurchaseState, params.obfuscatedAccountId));
        }
        notifyPurchasesUpdated(code, bought);
        return result(code);
    }

    void notifyPurchasesUpdated(int code, List<Purchase> purchases) {
        post(() -> listener.onPurchasesUpdated(result(code), purchases));
    }

    void disconnect() {
        ready = false;
        post(stateListener::onBillingServiceDisconnected);
    }

    private int queryCode() {
        return ready ? PlayStore.queryAnswer : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Billing response code " + code);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * There is no check here, while the library's build throws when no listener was set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
