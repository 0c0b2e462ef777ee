package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.pelmelix.unibill.queue.QueueableOperationListener;
import com.pelmelix.unibill.queue.QueueableOperationResult;

/**
 * Reports its result to the listener whether it succeeded or not. In case of failure, it will
 * never be attempted again.
 */
public class OneTimeBillingOperation<T> extends QueueableBillingOperation<T> {
  public OneTimeBillingOperation(
      BillingOperation<T> operation, BillingOperationListener<T> billingListener) {
    super(operation, billingListener);
  }

  @Override
  protected void handleOperationResult(
      QueueableOperationListener queueListener, BillingResult result, T payload) {
    int code = result.getResponseCode();

    // The listener is called before the queue is told, so it sees this result before the next
    // operation starts.
    billingListener.onBillingOperationResult(result, payload);

    // FAILURE lets the queue move on without putting this operation back.
    queueListener.onQueueableOperationResult((code == BillingClient.BillingResponseCode.OK)
        ? QueueableOperationResult.SUCCESS : QueueableOperationResult.FAILURE);
  }
}
