package com.pelmelix.unibill.billingoperations;

/**
 * The queue waits for the listener call, so run must call it or the queue stalls.
 */
public interface BillingOperation<T> {
  void run(BillingOperationListener<T> listener);
}
