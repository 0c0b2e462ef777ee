/*
 * Wraps a purchase acknowledgement as a billing operation that the queue can run, with the
 * response code as its payload.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;

public class AcknowledgePurchase implements BillingOperation<Integer> {
  private final AcknowledgePurchaseParams acknowledgePurchaseParams;
  private final BillingClient client;

  public AcknowledgePurchase(
      AcknowledgePurchaseParams acknowledgePurchaseParams, BillingClient client) {
    this.acknowledgePurchaseParams = acknowledgePurchaseParams;
    this.client = client;
  }

  /**
   * The payload repeats the result's response code, so listeners typed on Integer get it without
   * reading the BillingResult.
   */
  @Override
  public void run(BillingOperationListener<Integer> listener) {
    // The listener is called from the billing client's callback, not before run returns.
    client.acknowledgePurchase(
        acknowledgePurchaseParams,
        billingResult -> listener.onBillingOperationResult(billingResult, billingResult.getResponseCode()));
  }
}
