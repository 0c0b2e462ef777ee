/*
 * Queue wrapper for billing operations run during setup. It maps the response code to a queue
 * outcome.
 */
package com.pelmelix.unibill.billingoperations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.pelmelix.unibill.Logger;
import com.pelmelix.unibill.UnityBridge;
import com.pelmelix.unibill.queue.QueueableOperationListener;
import com.pelmelix.unibill.queue.QueueableOperationResult;

/**
 * Retried when the service is disconnected; any other error aborts the queue and notifies Unity.
 */
public class InitializationBillingOperation<T> extends QueueableBillingOperation<T> {
  public InitializationBillingOperation(
      BillingOperation<T> operation, BillingOperationListener<T> billingListener) {
    super(operation, billingListener);
  }

  @Override
  protected void handleOperationResult(
      QueueableOperationListener queueListener, BillingResult result, T payload) {
    int code = result.getResponseCode();
    switch (code) {
      // Only success reaches the billing listener. On disconnect the listener is skipped, and the
      // queue runs the same operation again after a delay.
      case BillingClient.BillingResponseCode.OK:
        billingListener.onBillingOperationResult(result, payload);
        queueListener.onQueueableOperationResult(QueueableOperationResult.SUCCESS);
        break;
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        queueListener.onQueueableOperationResult(QueueableOperationResult.FAILURE_RETRY);
        break;
      // Any other code clears the whole queue, so operations queued behind this one never run.
      // Unity then gets a not-supported message that carries the code.
      default:
        Logger.i("Initialization operation failed due to unhandled error code. Aborting initialization");
        // The queue is notified before Unity, so it is already empty when the message goes out.
        queueListener.onQueueableOperationResult(QueueableOperationResult.FAILURE_BREAKING);
        UnityBridge.sendMessageToUnityUnibillManager(UnityBridge.UNITY_METHOD_NAME_BILLING_NOT_SUPPORTED, "Initialization failed with code " + code);
    }
  }
}
