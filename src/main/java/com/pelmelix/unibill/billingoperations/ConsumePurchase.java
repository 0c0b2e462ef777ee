/*
 * Wraps a consume request as a billing operation that the queue can run, with a string payload.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;

public class ConsumePurchase implements BillingOperation<String> {
  private final ConsumeParams consumeParams;
  private final BillingClient client;

  public ConsumePurchase(ConsumeParams consumeParams, BillingClient client) {
    this.consumeParams = consumeParams;
    this.client = client;
  }

  @Override
  public void run(BillingOperationListener<String> listener) {
    // The method reference passes the consume callback's result and purchase token straight to the
    // listener.
    client.consumeAsync(consumeParams, listener::onBillingOperationResult);
  }
}
