/*
 * Receives a billing call's result together with that operation's own payload.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingResult;

public interface BillingOperationListener<T> {
  void onBillingOperationResult(BillingResult result, T payload);
}
