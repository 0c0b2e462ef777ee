package com.pelmelix.unibill.queue;

/**
 * Outcomes tell the queue whether to advance, retry the same operation, or clear everything
 * pending.
 */
public enum QueueableOperationResult {
  SUCCESS,
  FAILURE, // Don't retry the operation but continue the queue
  FAILURE_RETRY, // Retry the operation some time later
  FAILURE_BREAKING // See InitializationBillingOperation
}
