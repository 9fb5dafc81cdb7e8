/*
 * Runs a subclass's run() after a delay and lets run() schedule itself again with retry(). The
 * same Runnable is reused each time, so subclass fields survive between polls.
 */
package io.quisque.enelxsdk.net;

import io.quisque.enelxsdk.utils.ThreadUtils;

abstract class Polling {

    private final Runnable mRoutine;

    Polling() {
        mRoutine = this::run;
    }

    protected abstract void run();

    final void start(long delay) {
        schedule(delay);
    }

    final void retry(long after) {
        schedule(after);
    }

    private void schedule(long delay) {
        // A delay of 0 or less posts to the UI thread instead of scheduling.
        if (delay > 0) {
            ThreadUtils.schedule(mRoutine, delay);
        } else {
            ThreadUtils.postOnUiThread(mRoutine);
        }
    }

}
