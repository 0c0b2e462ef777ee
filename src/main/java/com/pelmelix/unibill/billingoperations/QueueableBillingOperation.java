/*
 * Adapts a BillingOperation so the queue can run it. run starts the wrapped operation and sends
 * its result to the subclass, which decides what the billing listener sees and which outcome the
 * queue gets.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingResult;
import com.pelmelix.unibill.queue.QueueableOperation;
import com.pelmelix.unibill.queue.QueueableOperationListener;

public abstract class QueueableBillingOperation<T> implements QueueableOperation {
  protected BillingOperation<T> operation;
  protected BillingOperationListener<T> billingListener;

  public QueueableBillingOperation(
      BillingOperation<T> operation, BillingOperationListener<T> billingListener) {
    this.operation = operation;
    this.billingListener = billingListener;
  }

  @Override
  public void run(QueueableOperationListener queueListener) {
    // The lambda captures this run's queue listener, so the subclass must report to it exactly
    // once or the queue stays busy.
    operation.run((result, payload) -> handleOperationResult(queueListener, result, payload));
  }

  /** Concrete class defines how results are reported. */
  protected abstract void handleOperationResult(
      QueueableOperationListener queueListener, BillingResult result, T payload);
}
