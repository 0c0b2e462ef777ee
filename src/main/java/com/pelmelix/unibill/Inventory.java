/*
 * Holds the product catalogue parsed from the app's JSON, plus the details and purchases the
 * billing library returns for it. The constructor sorts each product ID into the all-SKU,
 * consumable and subscription sets. Details and purchases are then accepted only for SKUs in the
 * all-SKU set. They are stored one per SKU, so a later entry for the same SKU replaces the earlier
 * one. Lookups by purchase token or order ID scan every stored purchase.
 */
package com.pelmelix.unibill;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inventory {
    public final Set<String> registeredSkus = new HashSet<>();
    public final Set<String> registeredConsumableSkus = new HashSet<>();
    public final Set<String> registeredSubsSkus = new HashSet<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Each entry needs productId and type strings. An entry missing either is logged and skipped,
     * but if only type is missing, its ID has already been added to registeredSkus. Types other
     * than Consumable and Subscription end up only in registeredSkus.
     */
    public Inventory(JSONArray products) {
        for (int i = 0; i < products.length(); ++i) {
            try {
                JSONObject jsonObject = products.getJSONObject(i);

                String productId = jsonObject.getString("productId");
                registeredSkus.add(productId);

                String type = jsonObject.getString("type");
                switch (type) {
                    case "Consumable":
                        registeredConsumableSkus.add(productId);
                        break;
                    case "Subscription":
                        registeredSubsSkus.add(productId);
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Everything that is not a subscription counts as in-app, so consumables and unrecognised
     * types are both included. For example, a consumable a, an other-typed b and a subscription c
     * give [a, b], in HashSet order.
     */
    public List<String> getRegisteredInAppSkus() {
        List<String> inAppSkus = new ArrayList<>(registeredSkus);
        inAppSkus.removeAll(registeredSubsSkus);

        return inAppSkus;
    }

    /**
     * Details for SKUs missing from the product list are logged and dropped, so hasSkuDetails
     * stays false for them.
     */
    public void addSkuDetails(SkuDetails details) {
        String sku = details.getSku();
        if (!registeredSkus.contains(sku)) {
            Logger.i("Unknown %s sku. Not adding details. Check to make sure SKU matches SKUS in the Play developer console.", sku);
            return;
        }
        skuDetails.put(details.getSku(), details);
    }

    public void addSkusDetails(List<SkuDetails> details) {
        for (SkuDetails skuDetails : details) {
            addSkuDetails(skuDetails);
        }
    }

    public boolean hasSkuDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Purchases are keyed by SKU, so a newer purchase for the same SKU replaces the stored one,
     * such as the same token moving from PENDING to PURCHASED.
     */
    public void addPurchase(Purchase purchase) {
        String sku = purchase.getSku();
        if (!registeredSkus.contains(sku)) {
            Logger.i("Unknown %s sku. Not adding purchase. Check to make sure SKU matches SKUS in the Play developer console.", sku);
            return;
        }
        Logger.i("Adding purchase for %s sku.", sku);
        purchases.put(purchase.getSku(), purchase);
    }

    public void addPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            addPurchase(purchase);
        }
    }

    public boolean hasPurchase(String sku) { return purchases.containsKey(sku); }

    public Purchase getPurchase(String sku) { return purchases.get(sku); }

    /**
     * Only consumable or pending purchases are removed. Other purchases stay, so hasPurchase keeps
     * reporting them as owned.
     */
    public void removePurchase(String sku) {
        if (!hasPurchase(sku)) {
            Logger.i("No purchase for %s sku found. Skipping removal.", sku);
            return;
        }
        // The pending check reads the stored copy, so a non-consumable is removed only while that
        // copy is still PENDING.
        if (!registeredConsumableSkus.contains(sku) && getPurchase(sku).getPurchaseState() != Purchase.PurchaseState.PENDING) {
            Logger.i("Sku %s is not consumable. Skipping removal.", sku);
            return;
        }
        purchases.remove(sku);
    }

    /**
     * Scans linearly and returns null when no token matches, so callers must handle null.
     */
    public Purchase findPurchaseByToken(String purchaseToken) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        Logger.i("No purchase with %s token found.", purchaseToken);
        return null;
    }

    /**
     * Purchase tokens are tried before order IDs, so a purchase whose token equals the ID wins
     * over another purchase whose order ID equals it.
     */
    public Purchase findPurchaseByTransactionId(String transactionId) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getPurchaseToken().equals(transactionId)) {
                return purchase;
            }
        }
        Logger.i("No purchase with %s token found.", transactionId);

        for (Purchase purchase : purchases.values()) {
            if (purchase.getOrderId().equals(transactionId)) {
                return purchase;
            }
        }
        Logger.i("No purchase with %s order id found.", transactionId);

        return null;
    }

    /**
     * Returns a new list, so callers may remove purchases from the inventory while iterating it.
     */
    public List<Purchase> getPendingPurchases() {
        List<Purchase> pendingPurchases = new ArrayList<>();

        for (Purchase purchase : purchases.values()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                pendingPurchases.add(purchase);
            }
        }
        return pendingPurchases;
    }
}
