/*
 * Runs a task on the main thread after a delay that grows with each scheduling. Only one task can
 * wait at a time. Calls made while one waits are dropped, and resetDelay returns the wait to its
 * starting value.
 */
package com.pelmelix.unibill;

import android.os.Handler;
import android.os.Looper;

public class DelayedOperationScheduler {
    private static final int INITIAL_BACKOFF_TIME_MILLISECONDS = 5 * 1000;
    private static final int MAX_BACKOFF_TIME_MILLISECONDS = 60 * 1000;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private int backoffTimeMilliseconds = INITIAL_BACKOFF_TIME_MILLISECONDS;

    private boolean scheduled = false;

    public void schedule(Runnable runnable) {
        if (scheduled) {
            return;
        }

        scheduled = true;
        handler.postDelayed(() -> {
            scheduled = false;
            runnable.run();
        }, backoffTimeMilliseconds);

        // The wait just used stays, and the next one doubles up to a cap: 5000, 10000, 20000,
        // 40000, then 60000 from then on.
        backoffTimeMilliseconds = Math.min(backoffTimeMilliseconds * 2, MAX_BACKOFF_TIME_MILLISECONDS);
    }

    public void resetDelay() {
        backoffTimeMilliseconds = INITIAL_BACKOFF_TIME_MILLISECONDS;
    }

    public int getDelay() {
        return backoffTimeMilliseconds;
    }
}
