/*
 * Builds the JSON string sent to Unity when a purchase fails, holding the product ID, the failure
 * reason and a message.
 */
package com.pelmelix.unibill;

public class PurchaseFailedEvent {
    public static String jsonEncodePurchaseFailure(String sku, PurchaseFailureReason reason, String message) {
        SaneJSONObject onPurchaseFailed = new SaneJSONObject();
        onPurchaseFailed.put("productId", sku);
        onPurchaseFailed.put("reason", reason);
        onPurchaseFailed.put("message", message);
        return onPurchaseFailed.toString();
    }
}
