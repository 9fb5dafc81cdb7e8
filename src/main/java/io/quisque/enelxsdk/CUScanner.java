/*
 * Runs one BLE scan for advertisers whose Eddystone service data carries a fixed namespace, and
 * keeps a map of the units seen, keyed by device address. Listeners join through start. The first
 * one starts the scan, a Bluetooth state receiver and a loop that drops units not seen for too
 * long. Each advertisement is parsed into a serial fragment and two side statuses. Listeners hear
 * added, updated and removed events on the UI thread, with updates sent on a change or at a
 * bounded rate. A scan failure, Bluetooth turning off or the last listener leaving stops
 * everything and empties the listener list.
 */
package io.quisque.enelxsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/* package */ @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
final class CUScanner {

    /**
     * The minimum gap, in milliseconds, between updates for a unit whose data has not changed. A
     * change in serial or status is reported at once.
     */
    private static final long NOTIFY_INTERVAL = 1000L;

    private static final ParcelUuid EDDYSTONE_UUID = new ParcelUuid(UUIDs.EDDYSTONE_SERVICE);

    /**
     * Compared against the 18 bytes of service data: frame type, TX power, a 10-byte namespace and
     * a 6-byte instance ID.
     */
    private static final byte[] NAMESPACE_FILTER = new byte[]{
            // Frame type and TX power
            0x00,
            0x00,
            // Namespace ID: CUENELXBLE in ASCII
            0x43, 0x55, 0x45, 0x4E, 0x45, 0x4C, 0x58, 0x42, 0x4C, 0x45,
            // Instance ID (not filtered)
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00
    };

    /**
     * One mask byte for each filter byte, where a set bit must match. The TX power byte and all
     * six instance bytes are masked out, so any power and any instance pass, while frame type and
     * namespace must match exactly.
     */
    private static final byte[] NAMESPACE_FILTER_MASK = new byte[]{
            (byte) 0b11111111,
            (byte) 0b00000000,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b11111111,
            (byte) 0b00000000,
            (byte) 0b00000000,
            (byte) 0b00000000,
            (byte) 0b00000000,
            (byte) 0b00000000,
            (byte) 0b00000000,
    };

    /**
     * A unit not seen for more than this many milliseconds is reported as removed.
     */
    private static final long DISAPPEAR_TIMEOUT = 5000L;

    /**
     * Passed to Utils.startLoop together with DISAPPEAR_TIMEOUT to drive the expiry check.
     */
    private static final long DISAPPEAR_CHECK = 500L;

    /**
     * Registered while scanning. When Bluetooth turns off, listeners hear it first, and then the
     * scan stops, which also empties the listener list.
     */
    private static final BroadcastReceiver sBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    CUScanner.onBluetoothDisabled(context);
                    CUScanner.internalStop(context);
                }
            }
        }
    };

    /**
     * Every method that reads or changes the static state below holds this lock.
     */
    private static final Object sLock = new Object();

    private static final List<Callback> sCallbacks = new ArrayList<>();

    /**
     * Each entry holds the unit together with its last notification time and its RSSI averaging
     * state.
     */
    private static final Map<String, CUStruct> sChargingUnits = new HashMap<>();

    /**
     * True from internalStart until internalStop, or until a start that finds no scanner.
     */
    private static boolean sStarted = false;

    private static BluetoothLeScanner sScanner = null;
    private static ScanCallback sCallback = null;
    private static Runnable sCheckExpiredDevices = null;

    private CUScanner() {
        // Private constructor
    }

    /* package */
    static void start(Context context, Callback callback) {
        synchronized (sLock) {
            // Add callback
            if (!sCallbacks.contains(callback)) {
                sCallbacks.add(callback);
                // Notify start on UI thread
                Utils.postOnUiThread(() ->
                        callback.onStarted(context));
                // When the scan is already running, the new listener gets an added event for each
                // known unit. It therefore starts with the same view as the listeners before it.
                if (sStarted) {
                    Utils.forEachPostOnUiThread(sChargingUnits.values(), cu ->
                            callback.onAdded(context, cu.chargingUnit));
                } else {
                    internalStart(context);
                }
            }
        }
    }

    /* package */
    static void stop(Context context, Callback callback) {
        synchronized (sLock) {
            // Scanning stops when this is the sole listener. Otherwise only this listener is
            // removed.
            if (sCallbacks.contains(callback) && sStarted && sCallbacks.size() == 1) {
                // When the scan is not running, the listener is only removed and told it stopped,
                // as in the branch below.
                internalStop(context);
            } else if (sCallbacks.remove(callback)) {
                Utils.postOnUiThread(() ->
                        callback.onStopped(context));
            }
        }
    }

    private static void internalStart(Context context) {
        synchronized (sLock) {
            sStarted = true;
            // Filters
            final List<ScanFilter> filters = new ArrayList<>();
            // A single filter: the Eddystone service UUID plus the masked namespace bytes.
            filters.add(new ScanFilter.Builder()
                    .setServiceUuid(EDDYSTONE_UUID)
                    .setServiceData(EDDYSTONE_UUID, NAMESPACE_FILTER, NAMESPACE_FILTER_MASK)
                    .build()
            );
            // Scan settings
            final ScanSettings.Builder settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L);
            // With a report delay of 0, results arrive one by one. Batch results are handled the
            // same way. A failure passes its code to listeners and then stops everything.
            sCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    onDeviceFound(context, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    if (results != null && results.size() > 0) {
                        for (final ScanResult result : results) {
                            onDeviceFound(context, result);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    onError(context, errorCode);
                    internalStop(context);
                }
            };
            // Build scanner
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            sScanner = adapter.getBluetoothLeScanner();
            // The scanner is null while Bluetooth is off: listeners hear that, as from the
            // receiver, and are removed.
            if (sScanner == null) {
                sStarted = false;
                CUScanner.onBluetoothDisabled(context);
                Utils.forEachPostOnUiThread(sCallbacks, c ->
                        c.onStopped(context));
                sCallbacks.clear();
                return;
            }
            // Start BLE scanning
            sScanner.startScan(filters, settings.build(), sCallback);
            // Register Bluetooth broadcast receiver
            context.registerReceiver(sBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            // Start disappear routine
            sCheckExpiredDevices = () -> onCheckExpiredChargingUnits(context);
            // The expiry loop captures the start context, as the scan callbacks do.
            Utils.startLoop(sCheckExpiredDevices, DISAPPEAR_TIMEOUT, DISAPPEAR_CHECK);
        }
    }

    private static void internalStop(Context context) {
        synchronized (sLock) {
            // Stop scanning
            sStarted = false;
            Utils.cancelLoop(sCheckExpiredDevices);
            // Unregister Bluetooth broadcast receiver
            context.unregisterReceiver(sBluetoothReceiver);
            // Stop BLE scanning, unless the adapter is off already and the scan with it
            try {
                sScanner.stopScan(sCallback);
            } catch (IllegalStateException e) {
                // Scan already ended
            }
            // Reset internal state
            sScanner = null;
            // Clearing these lets the next internalStart build a fresh callback, scanner and loop.
            sCallback = null;
            sCheckExpiredDevices = null;
            // A later start hears each unit anew
            sChargingUnits.clear();
            // Notify state change on UI thread
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onStopped(context));
            // Remove callbacks
            sCallbacks.clear();
        }
    }

    private static void onDeviceFound(Context context, ScanResult result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final ScanRecord record = result.getScanRecord();
        if (record != null) {
            synchronized (sLock) {
                // Create or get charging unit
                final String address = result.getDevice().getAddress();
                // The Eddystone service data, expected to be 18 bytes to match the filter layout.
                final byte[] uid = record.getServiceData(EDDYSTONE_UUID);
                // A known address whose frame is missing or not 18 bytes is treated as gone and
                // removed at once. An unknown address in that state is ignored.
                if (uid == null || uid.length != 18) {
                    if (sChargingUnits.containsKey(address)) {
                        // Remove disappeared device
                        final CUStruct item = sChargingUnits.remove(address);
                        // Notify removed device (on UI thread)
                        assert item != null && item.chargingUnit != null;
                        Utils.forEachPostOnUiThread(sCallbacks, c ->
                                c.onRemoved(context, item.chargingUnit));
                    }
                    return;
                }
                boolean newCU = false;
                boolean notify = false;
                final long now = SystemClock.elapsedRealtime();
                // Build charging unit
                final CUStruct item;
                // The last 6 bytes are the instance ID. Bytes 1 to 3 form the serial fragment as
                // UTF-8 text, byte 4 is the left status and byte 5 is the right status.
                final byte[] instanceId = Arrays.copyOfRange(uid, 12, 18);
                final String serialNumberLastThreeDigits = new String(instanceId, 1, 3, StandardCharsets.UTF_8);
                final ChargingUnit.Status lStatus = parseStatus(instanceId[4]);
                final ChargingUnit.Status rStatus = parseStatus(instanceId[5]);
                if (sChargingUnits.containsKey(address)) {
                    // Get charging unit
                    item = sChargingUnits.get(address);
                    // An update is due when the serial or a status changed, or when
                    // NOTIFY_INTERVAL has passed since the last event. For example, unchanged data
                    // seen 400 ms after the last event is stored but not reported.
                    assert item != null && item.chargingUnit != null;
                    // If the existing charging unit has different data generate change event
                    notify = !Objects.equals(item.chargingUnit.serialNumberLastThreeDigits, serialNumberLastThreeDigits)
                            || !Objects.equals(item.chargingUnit.leftStatus, lStatus)
                            || !Objects.equals(item.chargingUnit.rightStatus, rStatus)
                            || now - item.lastNotified >= NOTIFY_INTERVAL;
                } else {
                    // Create new charging unit
                    item = new CUStruct();
                    item.chargingUnit = new ChargingUnit();
                    // Reset average RSSI counter to give value immediately
                    item.averageRssiCounter = 1;
                    // With the counter at 1 and the first reading as the mean, the update below
                    // averages that reading with itself: (r·1 + r)/2 = r. The added event
                    // therefore carries the raw first RSSI.
                    item.averageRssi = result.getRssi();
                    sChargingUnits.put(address, item);
                    // Generate added event
                    notify = true;
                    newCU = true;
                }
                // Update in-memory charging unit
                item.chargingUnit.device = result.getDevice();
                item.chargingUnit.serialNumberLastThreeDigits = serialNumberLastThreeDigits;
                item.chargingUnit.leftStatus = lStatus;
                item.chargingUnit.rightStatus = rStatus;
                item.chargingUnit.lastTimeSeen = now;
                // Update average RSSI
                item.averageRssi = item.averageRssi * (item.averageRssiCounter++) + result.getRssi();
                item.averageRssi /= item.averageRssiCounter;
                if (notify) {
                    // Set in-memory charging unit RSSI
                    item.chargingUnit.rssi = Math.round(item.averageRssi);
                    // Reset average RSSI counter
                    item.averageRssi = 0F;
                    // After a report, the average restarts at 0 with a count of 0, so the next
                    // reading becomes the whole mean: (0·0 + r)/1 = r.
                    item.averageRssiCounter = 0;
                    // Save last notification
                    item.lastNotified = now;
                    // Notify new or updated device (on UI thread)
                    if (newCU) {
                        Utils.forEachPostOnUiThread(sCallbacks, c ->
                                c.onAdded(context, item.chargingUnit));
                    } else {
                        Utils.forEachPostOnUiThread(sCallbacks, c ->
                                c.onUpdated(context, item.chargingUnit));
                    }
                }
            }
        }
    }

    private static void onBluetoothDisabled(Context context) {
        synchronized (sLock) {
            // Notify Bluetooth disabled (on UI thread)
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onBluetoothDisabled(context));
        }
    }

    private static void onError(Context context, int errorCode) {
        synchronized (sLock) {
            // Notify scan error (on UI thread)
            Utils.forEachPostOnUiThread(sCallbacks, c ->
                    c.onError(context, errorCode));
        }
    }

    /**
     * Keys are collected first and removed afterwards, so the map is not changed while it is being
     * iterated.
     */
    private static void onCheckExpiredChargingUnits(Context context) {
        synchronized (sLock) {
            // Get current time
            final long now = SystemClock.elapsedRealtime();
            // Build list of expired devices
            final List<String> toBeRemoved = new ArrayList<>();
            for (final Map.Entry<String, CUStruct> e : sChargingUnits.entrySet()) {
                // The comparison is strictly greater, so a unit last seen exactly
                // DISAPPEAR_TIMEOUT ago is kept.
                if (now - e.getValue().chargingUnit.lastTimeSeen > DISAPPEAR_TIMEOUT) {
                    toBeRemoved.add(e.getKey());
                }
            }
            // Remove devices
            for (final String key : toBeRemoved) {
                final CUStruct item = sChargingUnits.remove(key);
                if (item != null) {
                    // Notify removed device (on UI thread)
                    Utils.forEachPostOnUiThread(sCallbacks, c ->
                            c.onRemoved(context, item.chargingUnit));
                }
            }
        }
    }

    /**
     * Maps an ASCII digit byte to a status. Any other byte, such as '0' or '6', gives
     * NOT_AVAILABLE.
     */
    private static ChargingUnit.Status parseStatus(byte value) {
        switch ((char) value) {
            case '1':
                return ChargingUnit.Status.IDLE;
            case '2':
                return ChargingUnit.Status.CHARGE;
            case '3':
                return ChargingUnit.Status.BOOKING;
            case '4':
                return ChargingUnit.Status.FAULT;
            case '5':
                return ChargingUnit.Status.WAITING_FOR_PLUG;
            default:
                // N/A
                return ChargingUnit.Status.NOT_AVAILABLE;
        }
    }

    /**
     * Per-unit bookkeeping. Only chargingUnit is passed to listeners, and the rest drives update
     * timing and RSSI smoothing.
     */
    private static class CUStruct {
        private ChargingUnit chargingUnit;
        private long lastNotified;
        private float averageRssi;
        private int averageRssiCounter;
    }

    /* package */ abstract static class Callback {

        abstract void onBluetoothDisabled(Context context);

        abstract void onError(Context context, int error);

        abstract void onStarted(Context context);

        abstract void onStopped(Context context);

        abstract void onAdded(Context context, ChargingUnit cu);

        abstract void onUpdated(Context context, ChargingUnit cu);

        abstract void onRemoved(Context context, ChargingUnit cu);
    }
}
