/*
 * Watches for one charging point, matched by serial digits and side, to pass a subclass check
 * before a timeout. start registers with CPScanner and schedules the timeout. Whichever comes
 * first of a match, the timeout, Bluetooth off or a scan error calls stop, which cancels the
 * timeout and unregisters. The matching subclass hook is then posted on the UI thread.
 */
package io.quisque.enelxsdk.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.utils.ThreadUtils;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) abstract class CPWatcher {
    private final CPScannerCallback mCallback = new CPScannerCallback();
    private final Runnable mTimeoutRoutine = new TimeoutRoutine();

    private final BLEChargingPoint mChargingPoint;
    private final long mTimeout;

    /**
     * Set by start and read by the timeout routine, which gets no context of its own, so start
     * must run before the timeout can fire.
     */
    private Context mContext;

    CPWatcher(BLEChargingPoint cp, long timeout) {
        mChargingPoint = cp;
        mTimeout = timeout;
    }

    /**
     * Each watcher owns one callback object, so a second start before stop adds no second
     * registration, because CPScanner ignores a callback it already holds.
     */
    void start(Context context) {
        mContext = context;

        CPScanner.start(context, mCallback);
        ThreadUtils.schedule(mTimeoutRoutine, mTimeout);
    }

    private void stop(Context context) {
        ThreadUtils.cancelScheduled(mTimeoutRoutine);
        CPScanner.stop(context, mCallback);
    }

    abstract boolean check(BLEChargingPoint cp);
    abstract void onBluetoothDisabled(Context context);
    abstract void onTimeout(Context context);
    abstract void onError(Context context, int errorCode);
    abstract void onCompleted(Context context, BLEChargingPoint cp);

    private class CPScannerCallback extends CPScanner.Callback {
        @Override void onBluetoothDisabled(Context context) {
            stop(context);
            ThreadUtils.postOnUiThread(() -> CPWatcher.this.onBluetoothDisabled(context));
        }

        @Override void onError(Context context, int errorCode) {
            stop(context);
            ThreadUtils.postOnUiThread(() -> CPWatcher.this.onError(context, errorCode));
        }

        @Override void onStarted(Context context) {}
        @Override void onStopped(Context context) {}
        @Override void onAdded(Context context, BLEChargingPoint cp) { check(context, cp); }
        @Override void onUpdated(Context context, BLEChargingPoint cp) { check(context, cp); }
        @Override void onRemoved(Context context, BLEChargingPoint cp) {}

        private void check(Context context, BLEChargingPoint cp) {
            // Matching uses serial digits and side rather than object identity, so a new point
            // object for the same unit side still counts.
            if (mChargingPoint.getSerialNumberLastThreeDigits().equals(cp.getSerialNumberLastThreeDigits()) &&
                mChargingPoint.getSide() == cp.getSide() && CPWatcher.this.check(cp)) {
                // Stopping first unregisters the callback, so later updates for the same point
                // cannot complete the watch a second time.
                stop(context);
                ThreadUtils.postOnUiThread(() -> CPWatcher.this.onCompleted(context, cp));
            }
        }
    }

    private class TimeoutRoutine implements Runnable {
        @Override public void run() {
            // Runs only if no match, error or Bluetooth-off event cancelled it within mTimeout.
            ThreadUtils.postOnUiThread(() -> onTimeout(mContext));
            stop(mContext);
        }
    }
}
