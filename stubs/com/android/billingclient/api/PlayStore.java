package com.android.billingclient.api;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the store behind the Play billing library. It keeps a catalog, which the store's
 * console fills with putProduct, and the purchases of one user, and signs each purchase with a key
 * of its own. It answers unpaid: it holds no purchase and its billing flows end in USER_CANCELED.
 * Paying is for tests alone: only a helper among the tests (src/test) gives purchases or lets
 * flows pay.
 */
public final class PlayStore {
    static final List<SkuDetails> catalog = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static final List<BillingClient> clients = new ArrayList<>();
    static int connectionAnswer;
    static int queryAnswer;
    static int flowAnswer;
    static int flowPurchaseState;
    private static int orders;
    private static KeyPair keys;

    static {
        reset();
    }

    /** Adds a product as JSON: productId, type, price, price_amount_micros, price_currency_code, title, description. */
    public static void putProduct(String json) throws JSONException {
        catalog.add(new SkuDetails(json));
    }

    /** Tests only: empties the store and makes it answer as a new one does. */
    public static void reset() {
        catalog.clear();
        purchases.clear();
        clients.clear();
        connectionAnswer = BillingResponseCode.OK;
        queryAnswer = BillingResponseCode.OK;
        flowAnswer = BillingResponseCode.USER_CANCELED;
    }

    /** Tests only: the purchase of this SKU is gone, as a pending one that was never paid. */
    public static void takePurchase(String sku) {
        purchases.remove(held(sku));
    }

    /** Tests only: connections are set up with this response code. */
    public static void answerConnections(int responseCode) {
        connectionAnswer = responseCode;
    }

    /** Tests only: queries of products and purchases answer this response code. */
    public static void answerQueries(int responseCode) {
        queryAnswer = responseCode;
    }

    /** Tests only: every connected client loses its connection. */
    public static void dropConnections() {
        for (BillingClient client : clients) {
            client.disconnect();
        }
        clients.clear();
    }

    static SkuDetails product(String sku) {
        for (SkuDetails product : catalog) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    static Purchase buy(String sku, int purchaseState, String accountId) {
        Purchase earlier = held(sku);
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", earlier != null ? earlier.getOrderId() : "GPA.order." + ++orders);
            json.put("productId", sku);
            json.put("purchaseToken", earlier != null ? earlier.getPurchaseToken() : UUID.randomUUID().toString());
            json.put("purchaseState", purchaseState);
            json.put("obfuscatedAccountId", accountId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        purchases.remove(earlier);
        return store(json);
    }

    static int consume(String purchaseToken) {
        return purchases.remove(byToken(purchaseToken)) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
    }

    static int acknowledge(String purchaseToken) {
        Purchase purchase = byToken(purchaseToken);
        if (purchase == null) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
        try {
            purchases.remove(purchase);
            store(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return BillingResponseCode.OK;
    }

    private static Purchase store(JSONObject json) {
        try {
            if (keys == null) {
                keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            String original = json.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(original.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(original, Base64.getEncoder().encodeToString(signer.sign()));
            purchases.add(purchase);
            return purchase;
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase held(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase byToken(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
