/*
 * One step the queue runs; it must report its outcome to queueListener.
 */
package com.pelmelix.unibill.queue;

public interface QueueableOperation {
  void run(QueueableOperationListener queueListener);
}
