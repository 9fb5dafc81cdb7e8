/*
 * Static helpers that post work to a handler on the main looper, either at once, after a delay or
 * repeatedly. Repeating loops are tracked in sLoops, keyed by the caller's runnable. This lets
 * cancelLoop find and remove the self-reposting wrapper. A loop keeps rescheduling only while its
 * key is still in the map.
 */
package io.quisque.enelxsdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThreadUtils {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    // Maps each looping runnable to the wrapper actually posted on the handler
    private static final Map<Runnable, Runnable> sLoops = Collections.synchronizedMap(new HashMap<>());

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void postOnUiThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void runOnUiThread(Runnable runnable) {
        // Runs inline when already on the main thread, so the work finishes before this returns;
        // otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sHandler.post(runnable);
        }
    }

    @SuppressWarnings("unused")
    public static void schedule(Runnable runnable, long delayMs) {
        sHandler.postDelayed(runnable, delayMs);
    }

    @SuppressWarnings("unused")
    public static void cancelScheduled(Runnable runnable) {
        sHandler.removeCallbacks(runnable);
    }

    @SuppressWarnings("WeakerAccess")
    public static void startLoop(final Runnable runnable, long firstMs, final long nextMs) {
        Runnable loop = new Runnable() {
            @Override
            public void run() {
                runnable.run();

                // The check runs after the work, so calling cancelLoop from inside runnable also
                // stops the repost.
                if (sLoops.containsKey(runnable)) {
                    sHandler.postDelayed(this, nextMs);
                }
            }
        };
        // Starting the same runnable again replaces the map entry. The earlier wrapper stays
        // posted and keeps reposting while the key exists, and cancelLoop removes only the newest
        // wrapper from the handler.
        sLoops.put(runnable, loop);
        sHandler.postDelayed(loop, firstMs);
    }

    @SuppressWarnings("unused")
    public static void cancelLoop(Runnable runnable) {
        Runnable loop = sLoops.remove(runnable);
        if (loop != null) {
            sHandler.removeCallbacks(loop);
        }
        // Also removes the bare runnable, in case it was posted directly through schedule or
        // postOnUiThread.
        sHandler.removeCallbacks(runnable);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static <T> void forEachPostOnUiThread(Collection<T> list, final Executor<T> executor) {
        for (final T item : list) {
            // Each item is posted as a separate message, in list order, so other queued work can
            // run between items.
            sHandler.post(() -> executor.execute(item));
        }
    }

    public interface Executor<T> {
        void execute(T obj);
    }
}
