/*
 * Queue wrapper that retries the wrapped billing call whenever the response code is not OK.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.pelmelix.unibill.queue.QueueableOperationListener;
import com.pelmelix.unibill.queue.QueueableOperationResult;

/** Used for normal operations that will be retried in case of failure. */
public class RetryableBillingOperation<T> extends QueueableBillingOperation<T> {
  public RetryableBillingOperation(
      BillingOperation<T> operation, BillingOperationListener<T> billingListener) {
    super(operation, billingListener);
  }

  @Override
  protected void handleOperationResult(
      QueueableOperationListener queueListener, BillingResult result, T payload) {
    int code = result.getResponseCode();
    // The billing listener is called only on success; failed attempts never reach it.
    if (code == BillingClient.BillingResponseCode.OK) {
      billingListener.onBillingOperationResult(result, payload);
      queueListener.onQueueableOperationResult(QueueableOperationResult.SUCCESS);
    } else {
      // Every non-OK code sends the operation back to the head of the queue. While it keeps
      // failing, operations behind it wait through each retry delay.
      queueListener.onQueueableOperationResult(QueueableOperationResult.FAILURE_RETRY);
    }
  }
}
