/*
 * Collects owned purchases by querying in-app items and then subscriptions, and merges both lists
 * into one for the listener.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class RestoreTransactions implements BillingOperation<List<Purchase>> {
  private final BillingClient client;

  public RestoreTransactions(BillingClient client) {
    this.client = client;
  }

  @Override
  public void run(BillingOperationListener<List<Purchase>> listener) {
    // The list is created up front so every failure path gives the listener an empty list instead
    // of null.
    List<Purchase> purchases = new ArrayList<>();
    final Purchase.PurchasesResult inAppPurchaseResults = client.queryPurchases(BillingClient.SkuType.INAPP);
    // A failed in-app query returns before subscriptions are queried.
    if (inAppPurchaseResults.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      listener.onBillingOperationResult(inAppPurchaseResults.getBillingResult(), purchases);
      return;
    }
    Purchase.PurchasesResult subPurchaseResults =
        client.queryPurchases(BillingClient.SkuType.SUBS);
    // If the subscription query fails, the in-app results already fetched are dropped and the list
    // stays empty.
    if (subPurchaseResults.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      listener.onBillingOperationResult(subPurchaseResults.getBillingResult(), purchases);
      return;
    }
    // Null lists are skipped so addAll is never given null.
    List<Purchase> inappPurchases = inAppPurchaseResults.getPurchasesList();
    if (inappPurchases != null) {
      purchases.addAll(inappPurchases);
    }

    List<Purchase> subsPurchases = subPurchaseResults.getPurchasesList();
    if (subsPurchases != null) {
      purchases.addAll(subsPurchases);
    }
    // Reports the in-app BillingResult, whose code is OK here because both checks above passed.
    listener.onBillingOperationResult(inAppPurchaseResults.getBillingResult(), purchases);
  }
}
