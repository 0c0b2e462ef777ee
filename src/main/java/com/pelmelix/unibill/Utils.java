/*
 * Helpers for Play Billing purchases: finding a purchase in a list by SKU, and turning a purchase
 * into JSON strings. encodePurchaseDescription stores the string from encodeReceipt under its
 * "signature" key. encodeReceipt calls getDeveloperPayloadFromPurchase to fill its payload field.
 */
package com.pelmelix.unibill;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
  /**
   * Returns true at the first purchase whose SKU equals sku, and returns false for an empty list.
   */
  public static boolean purchasesContainsSku(List<Purchase> purchases, String sku) {
    for (Purchase purchase : purchases) {
      if (purchase.getSku().equals(sku)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same scan as purchasesContainsSku but returns the first matching purchase, so callers
   * must handle null when nothing matches.
   */
  public static Purchase getPurchaseBySku(List<Purchase> purchases, String sku) {
    for (Purchase purchase : purchases) {
      if (purchase.getSku().equals(sku)) {
        return purchase;
      }
    }
    return null;
  }

  public static String encodePurchaseDescription(Purchase purchase) {
    JSONObject json = new JSONObject();
    try {
      json.put("productId", purchase.getSku());
      // The receipt is stored as an escaped JSON string inside this object, not as a nested
      // object.
      json.put("signature", Utils.encodeReceipt(purchase));
      json.put("transactionId", purchase.getPurchaseToken());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json.toString();
  }

  public static String encodeReceipt(Purchase purchase) {
    JSONObject json = new JSONObject();
    try {
      json.put("json", purchase.getOriginalJson());
      json.put("signature", purchase.getSignature());
      String developerPayload = getDeveloperPayloadFromPurchase(purchase);
      json.put("developerPayload", developerPayload);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json.toString();
  }

  private static String getDeveloperPayloadFromPurchase(Purchase purchase) {
    String devPayload = purchase.getDeveloperPayload();
    if (devPayload != null && !devPayload.isEmpty()) {
      return devPayload;
    }
    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
    if (accountIdentifiers != null) {
      return accountIdentifiers.getObfuscatedAccountId();
    }
    return "external_purchase";
  }
}
