/*
 * Queries the cached purchases of one SKU type and passes the result and the list to the listener.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pelmelix.unibill.Logger;

import java.util.List;

public class RequestPurchases implements BillingOperation<List<Purchase>> {
  private final String type;
  private final BillingClient client;

  public RequestPurchases(String type, BillingClient client) {
    this.type = type;
    this.client = client;
  }

  @Override
  public void run(BillingOperationListener<List<Purchase>> listener) {
    // queryPurchases answers synchronously, so the listener is called before run returns.
    Purchase.PurchasesResult purchasesResult = client.queryPurchases(type);
    // Only the numeric response code is logged; the full BillingResult goes to the listener.
    Logger.i("Purchases query response: %s", Integer.toString(purchasesResult.getResponseCode()));
    // The list is passed on exactly as returned, with no null check and whatever the response code
    // is.
    listener.onBillingOperationResult(
        purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
  }
}
