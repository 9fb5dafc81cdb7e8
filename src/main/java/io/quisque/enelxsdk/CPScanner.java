/*
 * Splits each scanned charging unit into two charging points, one per side, and relays the unit
 * scanner's events to its own listeners as point events. start and stop share one static listener
 * list. The first listener to arrive starts the unit scan through a single shared adapter
 * callback, and the last one to leave stops it. The two points of each unit are kept in a map
 * keyed by device address plus a side suffix, so updates reuse the same point objects and removals
 * hand back the ones that were added. Each listener call is posted to the UI thread.
 */
package io.quisque.enelxsdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* package */ @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
final class CPScanner {

    /**
     * The keys are the address plus "::L" or "::R". For example, a unit at address A is stored
     * under A::L and A::R.
     */
    private static final Map<String, ChargingPoint> sChargingPoints = new HashMap<>();

    /**
     * Listeners. Duplicates are ignored, and the size going from 0 to 1 or from 1 to 0 is what
     * starts or stops the unit scan.
     */
    private static final List<Callback> sCallbacks = new ArrayList<>();

    /**
     * A single adapter is registered with the unit scanner, so the unit scanner sees one listener
     * however many join here.
     */
    private static final CUCallback sCUCallback = new CUCallback();

    private CPScanner() {
        // Private constructor
    }

    /* package */ static void start(Context context, Callback callback) {
        // Add callback
        if (!sCallbacks.contains(callback)) {
            // Only the first listener starts the unit scan. A later listener joins a scan already
            // running: it gets no added event for units stored before it came, and learns of them
            // through their updates.
            sCallbacks.add(callback);
            // Start scanning
            if (sCallbacks.size() == 1) {
                CUScanner.start(context, sCUCallback);
            }
        }
    }

    /* package */ static void stop(Context context, Callback callback) {
        // Remove callback
        if (sCallbacks.contains(callback)) {
            // The removed listener still gets onStopped, because the posted lambda holds its own
            // reference to it.
            sCallbacks.remove(callback);
            // Notify state change on UI thread
            Utils.postOnUiThread(() -> callback.onStopped(context));
            // Stop scanning
            if (sCallbacks.size() == 0) {
                // The last listener is gone, so the unit scan is stopped. Its onStopped then
                // reaches the adapter below, which empties this list.
                CUScanner.stop(context, sCUCallback);
            }
        }
    }

    /* package */ abstract static class Callback {

        abstract void onBluetoothDisabled(Context context);

        abstract void onError(Context context, int error);

        abstract void onStarted(Context context);

        abstract void onStopped(Context context);

        abstract void onAdded(Context context, ChargingPoint cp);

        abstract void onUpdated(Context context, ChargingPoint cp);

        abstract void onRemoved(Context context, ChargingPoint cp);
    }

    /**
     * Turns each unit event into one event per side for every listener.
     */
    private static class CUCallback extends CUScanner.Callback {

        @Override
        void onBluetoothDisabled(Context context) {
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onBluetoothDisabled(context));
        }

        @Override
        void onError(Context context, int error) {
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onError(context, error));
        }

        @Override
        void onStarted(Context context) {
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onStarted(context));
        }

        @Override
        void onStopped(Context context) {
            // When the unit scan stops, listeners hear it and the list is emptied. A later start
            // then begins from an empty list and starts the unit scan again.
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onStopped(context));
            // Clear list when also CU stopped
            sCallbacks.clear();
        }

        @Override
        void onAdded(Context context, ChargingUnit cu) {
            // Both sides share the same unit object and address, but each side gets its own point
            // and key.
            final String address = cu.device.getAddress();
            // Left
            // Save in memory
            final ChargingPoint cpLeft = new ChargingPoint(cu, ChargingPoint.Side.LEFT);
            // A unit added again under the same address replaces both stored points.
            sChargingPoints.put(address + "::L", cpLeft);
            // Add side
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onAdded(context, cpLeft));
            // Right
            // Save in memory
            final ChargingPoint cpRight = new ChargingPoint(cu, ChargingPoint.Side.RIGHT);
            sChargingPoints.put(address + "::R", cpRight);
            // Add side
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onAdded(context, cpRight));
        }

        @Override
        void onUpdated(Context context, ChargingUnit cu) {
            final String address = cu.device.getAddress();
            // Left
            // Get from memory
            final ChargingPoint cpLeft = sChargingPoints.get(address + "::L");
            // The stored point takes the new unit object, so anyone holding the point sees the new
            // statuses.
            if (cpLeft != null) {
                // Update internal state
                cpLeft.chargingUnit = cu;
                // Update side
                Utils.forEachPostOnUiThread(sCallbacks, c ->
                        c.onUpdated(context, cpLeft));
            }
            // Right
            // Get from memory
            final ChargingPoint cpRight = sChargingPoints.get(address + "::R");
            if (cpRight != null) {
                // Update internal state
                cpRight.chargingUnit = cu;
                // Update side
                Utils.forEachPostOnUiThread(sCallbacks, c ->
                        c.onUpdated(context, cpRight));
            }
        }

        @Override
        void onRemoved(Context context, ChargingUnit cu) {
            final String address = cu.device.getAddress();
            // Left
            // Remove from memory
            final ChargingPoint cpLeft = sChargingPoints.remove(address + "::L");
            // Only points that were stored produce a removal event, so a repeated removal is
            // silent.
            if (cpLeft != null) {
                // Remove side
                Utils.forEachPostOnUiThread(sCallbacks, c ->
                        c.onRemoved(context, cpLeft));
            }
            // Right
            // Remove from memory
            final ChargingPoint cpRight = sChargingPoints.remove(address + "::R");
            if (cpRight != null) {
                // Remove side
                Utils.forEachPostOnUiThread(sCallbacks, c ->
                        c.onRemoved(context, cpRight));
            }
        }
    }
}
