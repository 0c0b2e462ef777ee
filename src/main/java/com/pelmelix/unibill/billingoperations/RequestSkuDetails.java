/*
 * Asks for SKU details matching the params and passes the result and the list to the listener when
 * the answer arrives.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pelmelix.unibill.Logger;

import java.util.List;

public class RequestSkuDetails implements BillingOperation<List<SkuDetails>> {
  private final SkuDetailsParams params;
  private final BillingClient client;

  public RequestSkuDetails(SkuDetailsParams params, BillingClient client) {
    this.params = params;
    this.client = client;
  }

  @Override
  public void run(BillingOperationListener<List<SkuDetails>> listener) {
    // The listener is called later from the query callback, not before run returns.
    client.querySkuDetailsAsync(
        params,
        (billingResult, skuDetailsList) -> {
          // Logging happens inside the callback, so this line appears when the answer arrives, not
          // when run is called.
          Logger.i(
              "Sku details query response: %s", Integer.toString(billingResult.getResponseCode()));
          // The details list is forwarded unchanged, even when the code is not OK.
          listener.onBillingOperationResult(billingResult, skuDetailsList);
        });
  }
}
