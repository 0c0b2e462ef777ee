/*
 * Runs queued operations one at a time, and only while the billing client is ready. An operation
 * is started by enqueueOperation or tryRunNextOperation. It finishes when it reports back through
 * onQueueableOperationResult, which then continues with the next operation, retries after a delay,
 * or clears the queue.
 */
package com.pelmelix.unibill.queue;

import com.android.billingclient.api.BillingClient;
import com.pelmelix.unibill.DelayedOperationScheduler;
import com.pelmelix.unibill.Logger;

import java.util.ArrayDeque;
import java.util.Deque;

public class OperationsQueue implements QueueableOperationListener {
  private final BillingClient billingClient;
  private final Deque<QueueableOperation> queuedOperations = new ArrayDeque<>();
  private QueueableOperation operationInProgress;
  /**
   * Its delay is reset after each success or plain failure.
   */
  private final DelayedOperationScheduler retrialScheduler = new DelayedOperationScheduler();

  public OperationsQueue(BillingClient billingClient) {
    this.billingClient = billingClient;
  }

  public void enqueueOperation(QueueableOperation operation) {
    queuedOperations.addLast(operation);
    tryRunNextOperation();
  }

  /**
   * Does nothing if the queue is empty, an operation is running, or the client is not ready. A
   * later enqueue or scheduled retry must call it again.
   */
  public void tryRunNextOperation() {
    if (queuedOperations.isEmpty()) {
      return;
    }
    if (operationInProgress != null) {
      return;
    }
    if (!billingClient.isReady()) {
      return;
    }
    // The operation is set as in progress before run, because run may report back synchronously
    // and re-enter this method.
    operationInProgress = queuedOperations.remove();
    operationInProgress.run(this);
  }

  @Override
  public void onQueueableOperationResult(QueueableOperationResult result) {
    switch (result) {
      case SUCCESS:
      case FAILURE:
        operationInProgress = null;
        retrialScheduler.resetDelay();
        tryRunNextOperation();
        break;
      case FAILURE_RETRY:
        Logger.i("Operation failed. Retrying in %s milliseconds", Integer.toString(retrialScheduler.getDelay()));
        // The failed operation goes back to the head, not the tail, so order is kept and it runs
        // next.
        QueueableOperation failedOperation = operationInProgress;
        operationInProgress = null;
        queuedOperations.addFirst(failedOperation);
        retrialScheduler.schedule(this::tryRunNextOperation);
        break;
      case FAILURE_BREAKING:
        operationInProgress = null;
        // Everything queued is dropped, not kept waiting.
        queuedOperations.clear();
        break;
      default:
        break;
    }
  }

  /**
   * Stays true during a retry delay, because the failed operation is back in the deque.
   */
  public boolean isBusy() {
    return operationInProgress != null || queuedOperations.size() > 0;
  }
}
