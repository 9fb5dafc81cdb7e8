/*
 * Turns unit events from CUScanner into point events by splitting each unit into a left and a
 * right point, keyed by device address plus "::L" or "::R". Clients register through start and
 * stop. The first client starts the unit scan with one shared callback, and removing the last
 * client stops it. Points are created on add, given the fresh unit on update and dropped on
 * remove, and each event is posted to every registered client on the UI thread.
 */
package io.quisque.enelxsdk.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// "Charging Point Scanner" class

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) final class CPScanner {
    private CPScanner() {}

    /**
     * Client hooks, each posted on the UI thread. onAdded, onUpdated and onRemoved arrive once per
     * side, left before right.
     */
    abstract static class Callback {
        abstract void onBluetoothDisabled(Context context);
        abstract void onError(Context context, int errorCode);
        abstract void onStarted(Context context);
        abstract void onStopped(Context context);

        abstract void onAdded(Context context, BLEChargingPoint cp);
        abstract void onUpdated(Context context, BLEChargingPoint cp);
        abstract void onRemoved(Context context, BLEChargingPoint cp);
    }

    /**
     * The same two point objects are kept across updates, so a client keeps receiving the object
     * it got in onAdded.
     */
    private static final Map<String, BLEChargingPoint> sChargingPoints = new HashMap<>();
    private static final List<Callback> sCallbacks = new ArrayList<>();
    private static final CUCallback sCUCallback = new CUCallback();

    /**
     * A duplicate registration is ignored, and only the step from zero to one client starts
     * CUScanner.
     */
    static void start(Context context, Callback callback) {
        if (!sCallbacks.contains(callback)) {
            sCallbacks.add(callback);

            if (sCallbacks.size() == 1)
                CUScanner.start(context, sCUCallback);
        }
    }

    static void stop(Context context, Callback callback) {
        if (sCallbacks.contains(callback)) {
            sCallbacks.remove(callback);
            // The removed client gets onStopped directly, because it is no longer in the list that
            // later broadcasts reach.
            ThreadUtils.postOnUiThread(() -> callback.onStopped(context));

            // When the last client leaves, the unit scan stops, and its later onStopped broadcast
            // reaches an empty list.
            if (sCallbacks.size() == 0)
                CUScanner.stop(context, sCUCallback);
        }
    }

    private static class CUCallback extends CUScanner.Callback {
        @Override void onBluetoothDisabled(Context context) {
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onBluetoothDisabled(context));
        }

        @Override void onError(Context context, int errorCode) {
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onError(context, errorCode));
        }

        @Override void onStarted(Context context) {
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onStarted(context));
        }

        /**
         * Reached whenever the unit scan ends, whether on request, because Bluetooth went off or
         * because the scan failed. Clients are cleared, so each must call start again.
         */
        @Override void onStopped(Context context) {
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onStopped(context));
            sCallbacks.clear();
        }

        /**
         * An add for an address already present replaces both entries with new point objects.
         */
        @Override void onAdded(Context context, BLEChargingUnit cu) {
            String address = cu.device.getAddress();

            BLEChargingPoint cpLeft = new BLEChargingPoint(cu, BLEChargingPoint.Side.LEFT);
            sChargingPoints.put(address + "::L", cpLeft);
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onAdded(context, cpLeft));

            BLEChargingPoint cpRight = new BLEChargingPoint(cu, BLEChargingPoint.Side.RIGHT);
            sChargingPoints.put(address + "::R", cpRight);
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onAdded(context, cpRight));
        }

        @Override void onUpdated(Context context, BLEChargingUnit cu) {
            String address = cu.device.getAddress();

            // An update for an address with no entries, for example after its removal, is dropped.
            BLEChargingPoint cpLeft = sChargingPoints.get(address + "::L");

            if (cpLeft != null) {
                // Swapping in the new unit is what makes this point's getters show the new status
                // and RSSI.
                cpLeft.chargingUnit = cu;
                ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onUpdated(context, cpLeft));
            }

            BLEChargingPoint cpRight = sChargingPoints.get(address + "::R");

            if (cpRight != null) {
                cpRight.chargingUnit = cu;
                ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onUpdated(context, cpRight));
            }
        }

        @Override void onRemoved(Context context, BLEChargingUnit cu) {
            String address = cu.device.getAddress();

            // remove returns null once an entry is gone, so a second removal reports nothing.
            BLEChargingPoint cpLeft = sChargingPoints.remove(address + "::L");

            if (cpLeft != null)
                ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onRemoved(context, cpLeft));

            BLEChargingPoint cpRight = sChargingPoints.remove(address + "::R");

            if (cpRight != null)
                ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onRemoved(context, cpRight));
        }
    }
}
