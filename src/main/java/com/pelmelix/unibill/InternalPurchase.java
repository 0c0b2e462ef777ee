/*
 * Tracks the single purchase flow the app started itself: start records the SKU and moves NONE to
 * STARTED, complete clears it back to NONE, and calling either out of order throws
 * IllegalStateException.
 */
package com.pelmelix.unibill;

public class InternalPurchase {
    private State state = State.NONE;
    private String sku = null;

    public State getState() {
        return state;
    }

    public String getSku() { return  sku; }

    public boolean inProgress() {
        return state == State.STARTED;
    }

    public void start(String sku) {
        if (state != State.NONE) {
            throw new IllegalStateException();
        }

        this.sku = sku;
        state = State.STARTED;
    }

    public void complete() {
        if (state != State.STARTED) {
            throw new IllegalStateException();
        }

        sku = null;
        state = State.NONE;
    }

    public enum State {
        NONE,
        STARTED,
    }
}
