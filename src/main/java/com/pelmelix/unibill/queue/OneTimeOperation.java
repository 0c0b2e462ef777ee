/*
 * Runs a plain action with a fixed payload as one step of the queue.
 */
package com.pelmelix.unibill.queue;

/** An operation that only runs once */
public class OneTimeOperation<T> implements QueueableOperation {
  public interface Action<T> {
    void perform(T payload);
  }

  private final Action<T> action;
  private final T payload;

  public OneTimeOperation(Action<T> action, T payload) {
    this.action = action;
    this.payload = payload;
  }

  @Override
  public void run(QueueableOperationListener listener) {
    // The step reports success only after perform returns, and it never reports failure.
    action.perform(payload);
    listener.onQueueableOperationResult(QueueableOperationResult.SUCCESS);
  }
}
