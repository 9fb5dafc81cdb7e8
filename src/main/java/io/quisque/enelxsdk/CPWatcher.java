/*
 * Watches the scan for one charging point until a subclass condition holds on a scanned copy of
 * it, or until a timeout. start registers a scanner listener and schedules the timeout. The first
 * of completion, timeout, scan error or Bluetooth off unregisters the listener and reports that
 * outcome on the UI thread. A scanned point counts as the watched one when its serial digits and
 * side equal those of the watched point.
 */
package io.quisque.enelxsdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

/* package */ @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class CPWatcher {

    /**
     * There is one listener per watcher, so stop removes exactly what start added.
     */
    private final CPScannerCallback mCallback = new CPScannerCallback();

    private final Runnable mTimeoutRoutine = new TimeoutRoutine();

    private final ChargingPoint mChargingPoint;

    private final long mTimeout;

    /**
     * Kept for the timeout routine, which receives no context of its own.
     */
    private Context mContext;

    /* package */ CPWatcher(ChargingPoint cp, long timeout) {
        mChargingPoint = cp;
        mTimeout = timeout;
    }

    /* package */ void start(Context context) {
        // Save context
        mContext = context;
        // Register scanner callback
        CPScanner.start(context, mCallback);
        // The timeout is counted from start, in the unit that Utils.schedule uses.
        Utils.schedule(mTimeoutRoutine, mTimeout);
    }

    private void stop(Context context) {
        // Cancelling here keeps the timeout from firing after another outcome has already ended
        // the watch.
        Utils.cancelScheduled(mTimeoutRoutine);
        // Unregister scanner callback
        CPScanner.stop(context, mCallback);
    }

    /* package */ abstract boolean check(ChargingPoint cp);

    /* package */ abstract void onBluetoothDisabled(Context context);

    /* package */ abstract void onTimeout(Context context);

    /* package */ abstract void onError(Context context, int error);

    /* package */ abstract void onCompleted(Context context, ChargingPoint cp);

    private class CPScannerCallback extends CPScanner.Callback {

        @Override
        void onBluetoothDisabled(Context context) {
            // The listener is unregistered before the outcome is posted, and the same order holds
            // for errors and completion.
            stop(context);
            Utils.postOnUiThread(() ->
                    CPWatcher.this.onBluetoothDisabled(context));
        }

        @Override
        void onError(Context context, int error) {
            stop(context);
            Utils.postOnUiThread(() ->
                    CPWatcher.this.onError(context, error));
        }

        @Override
        void onStarted(Context context) {
        }

        @Override
        void onStopped(Context context) {
        }

        @Override
        void onAdded(Context context, ChargingPoint cp) {
            // Check charging point
            check(context, cp);
        }

        @Override
        void onUpdated(Context context, ChargingPoint cp) {
            // Check charging point
            check(context, cp);
        }

        @Override
        void onRemoved(Context context, ChargingPoint cp) {
        }

        /**
         * Compares by serial digits and side rather than by object, because the scanner hands out
         * its own point instances. The subclass condition runs only when both of these match.
         */
        private void check(Context context, ChargingPoint cp) {
            // Check charging point
            if (mChargingPoint.getSerialNumberLastThreeDigits().equals(cp.getSerialNumberLastThreeDigits())
                    && mChargingPoint.getSide() == cp.getSide()
                    && CPWatcher.this.check(cp)) {
                // Completed
                CPWatcher.this.stop(context);
                // The watch ends at the first scanned point that passes. Unregistering happens
                // before the outcome is posted.
                Utils.postOnUiThread(() ->
                        CPWatcher.this.onCompleted(context, cp));
            }
        }
    }

    private class TimeoutRoutine implements Runnable {

        @Override
        public void run() {
            // Reports the timeout, then unregisters with the context saved by start.
            Utils.postOnUiThread(() ->
                    CPWatcher.this.onTimeout(mContext));
            CPWatcher.this.stop(mContext);
        }
    }
}
