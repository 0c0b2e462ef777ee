package com.pelmelix.unibill.billingoperations;

/**
 * The queue waits for the listener call, so Run must call it or the queue stalls.
 */
public interface BillingOperation<T> {
  void Run(BillingOperationListener<T> listener);
}
