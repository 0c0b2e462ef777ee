/*
 * Receives the outcome an operation reports when it finishes.
 */
package com.pelmelix.unibill.queue;

public interface QueueableOperationListener {
  void onQueueableOperationResult(QueueableOperationResult result);
}
