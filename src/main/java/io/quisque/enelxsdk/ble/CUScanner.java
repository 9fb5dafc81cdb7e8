/*
 * Runs one shared BLE scan for charging units that advertise Eddystone service data matching a
 * namespace filter. It reports unit add, update and remove events to every registered callback on
 * the UI thread. start registers a callback and begins the scan for the first one, and stop
 * unregisters and ends the scan after the last. onDeviceFound parses each result into a
 * per-address record, a repeating loop drops units not seen recently, and a receiver stops
 * everything when Bluetooth turns off.
 */
package io.quisque.enelxsdk.ble;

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

import io.quisque.enelxsdk.utils.ThreadUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// "Charging Unit Scanner" class

/**
 * Scans for charging units and reports them to all registered callbacks. sLock guards every
 * static field.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) final class CUScanner {
    private static final ParcelUuid EDDYSTONE_UUID = new ParcelUuid(UUIDs.EDDYSTONE_SERVICE);
    /**
     * Under ScanFilter service-data masking, only positions whose mask byte is 0xFF must match,
     * and mask positions of zero accept any value.
     */
    private static final byte[] NAMESPACE_FILTER = { 0x00, 0x00, 0x43, 0x55, 0x45, 0x4E, 0x45, 0x4C, 0x58, 0x42, 0x4C, 0x45, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final byte[] NAMESPACE_FILTER_MASK = { (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * The minimum gap between repeated updates for a unit whose advertised data has not changed.
     * Any change in the data is reported at once.
     */
    private static final long NOTIFY_INTERVAL = 1000; // ms
    /**
     * A unit unseen for more than this many ms is removed. Because the test is strict, a gap of
     * exactly 5000 ms still keeps the unit.
     */
    private static final long DISAPPEAR_TIMEOUT = 5000; // ms
    private static final long DISAPPEAR_CHECK = 500; // ms

    abstract static class Callback {
        abstract void onBluetoothDisabled(Context context);
        abstract void onError(Context context, int errorCode);
        abstract void onStarted(Context context);
        abstract void onStopped(Context context);

        abstract void onAdded(Context context, BLEChargingUnit cu);
        abstract void onUpdated(Context context, BLEChargingUnit cu);
        abstract void onRemoved(Context context, BLEChargingUnit cu);
    }

    /**
     * Only STATE_OFF is handled. Clients hear onBluetoothDisabled first, then internalStop sends
     * onStopped and clears them.
     */
    private static final BroadcastReceiver sBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (state == BluetoothAdapter.STATE_OFF) {
                    onBluetoothDisabled(context);
                    internalStop(context);
                }
            }
        }
    };

    private static final Object sLock = new Object();

    private static final List<Callback> sCallbacks = new ArrayList<>();

    /**
     * Keyed by device address. Each entry also carries the notify time and the running RSSI
     * average.
     */
    private static final Map<String, CUStruct> sChargingUnits = new HashMap<>();

    /**
     * True from internalStart until internalStop, or until internalStart finds no scanner.
     */
    private static boolean sStarted = false;
    private static BluetoothLeScanner sScanner = null;
    private static ScanCallback sCallback = null;

    /**
     * Kept so internalStop can cancel the same loop that internalStart began.
     */
    private static Runnable sCheckExpiredDevices;

    private CUScanner() {}

    /**
     * A callback that joins a running scan gets onStarted and then onAdded for each known unit, so
     * it sees the current set without waiting for new adverts.
     */
    static void start(Context context, Callback callback) {
        synchronized (sLock) {
            if (!sCallbacks.contains(callback)) {
                sCallbacks.add(callback);
                ThreadUtils.postOnUiThread(() -> callback.onStarted(context));

                if (sStarted) {
                    ThreadUtils.forEachPostOnUiThread(sChargingUnits.values(), cu -> callback.onAdded(context, cu.chargingUnit));
                } else {
                    internalStart(context);
                }
            }
        }
    }

    static void stop(Context context, Callback callback) {
        synchronized (sLock) {
            // remove returns false for an unknown callback, so a repeated stop does nothing.
            if (sCallbacks.remove(callback)) {
                ThreadUtils.postOnUiThread(() -> callback.onStopped(context));

                // internalStop unregisters the receiver and stops the scanner, so it runs only
                // while a scan is marked started.
                if (sStarted && sCallbacks.size() == 0)
                    internalStop(context);
            }
        }
    }

    /**
     * One filter with low-latency settings and no report delay delivers results one at a time
     * through onScanResult.
     */
    private static void internalStart(Context context) {
        synchronized (sLock) {
            sStarted = true;

            List<ScanFilter> filters = new ArrayList<>();

            filters.add(new ScanFilter.Builder().setServiceUuid(EDDYSTONE_UUID).setServiceData(
                    EDDYSTONE_UUID, NAMESPACE_FILTER, NAMESPACE_FILTER_MASK).build());

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            // Scan events carry the context of the start that began the scan, even for callbacks
            // that join later.
            sCallback = new ScanCallback() {
                public void onScanResult(int callbackType, ScanResult result) {
                    onDeviceFound(context, result);
                }

                public void onBatchScanResults(List<ScanResult> results) {
                    if (results != null && results.size() > 0) {
                        for (ScanResult result : results)
                            onDeviceFound(context, result);
                    }
                }

                // Clients hear onError before internalStop sends onStopped and clears them.
                public void onScanFailed(int errorCode) {
                    onError(context, errorCode);
                    internalStop(context);
                }
            };

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            sScanner = btAdapter.getBluetoothLeScanner();
            // The scanner is null while Bluetooth is off: clients hear that, as from the receiver,
            // and are cleared.
            if (sScanner == null) {
                sStarted = false;
                onBluetoothDisabled(context);
                ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onStopped(context));
                sCallbacks.clear();
                return;
            }
            // The receiver and the expiry loop are set up only after a scanner is found, so the
            // early return above leaves nothing to undo.
            sScanner.startScan(filters, settings, sCallback);

            context.registerReceiver(sBluetoothReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            sCheckExpiredDevices = () -> onCheckExpiredChargingUnits(context);
            ThreadUtils.startLoop(sCheckExpiredDevices, DISAPPEAR_TIMEOUT, DISAPPEAR_CHECK);
        }
    }

    /**
     * Clears every callback and every unit, so clients must call start again after any stop,
     * whether asked for or caused by Bluetooth off or a scan failure, and hear each unit anew.
     */
    private static void internalStop(Context context) {
        synchronized (sLock) {
            sStarted = false;
            ThreadUtils.cancelLoop(sCheckExpiredDevices);
            context.unregisterReceiver(sBluetoothReceiver);
            try {
                sScanner.stopScan(sCallback);
            } catch (IllegalStateException e) {
                // The adapter is off already, and the scan has ended with it
            }
            sScanner = null;
            sCallback = null;
            sCheckExpiredDevices = null;
            sChargingUnits.clear();
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onStopped(context));
            sCallbacks.clear();
        }
    }

    /**
     * A valid advert creates or updates the record for its address. A result whose service data is
     * missing or shorter than 18 bytes removes a known unit at once instead of waiting for expiry.
     */
    private static void onDeviceFound(Context context, ScanResult scanResult) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        ScanRecord scanRecord = scanResult.getScanRecord();

        if (scanRecord == null)
            return;

        synchronized (sLock) {
            String address = scanResult.getDevice().getAddress();
            byte[] value = scanRecord.getServiceData(EDDYSTONE_UUID);
            // 18 bytes reach the end of the instance ID read below, so a shorter payload is
            // treated as invalid.
            boolean valid = (value != null && value.length >= 18);

            if (valid) {
                long now = SystemClock.elapsedRealtime();

                // Instance ID (bytes 12..17 of the service data):
                // [1..3] last three serial number digits, [4] left side status, [5] right side status
                byte[] enelxPayload = Arrays.copyOfRange(value, 12, 18);
                // Decodes bytes 1..3 of the instance ID as UTF-8 text, and byte 0 is not read.
                String serialNumberLastThreeDigits = new String(enelxPayload, 1, 3, StandardCharsets.UTF_8);
                BLEChargingUnit.Status leftStatus = parseStatus(enelxPayload[4]);
                BLEChargingUnit.Status rightStatus = parseStatus(enelxPayload[5]);

                CUStruct cuItem;
                boolean added;
                boolean notify;

                if (sChargingUnits.containsKey(address)) {
                    cuItem = sChargingUnits.get(address);
                    assert cuItem != null && cuItem.chargingUnit != null;

                    added = false;

                    //noinspection ConstantConditions
                    notify = Objects.equals(cuItem.chargingUnit.serialNumberLastThreeDigits, serialNumberLastThreeDigits) == false ||
                             Objects.equals(cuItem.chargingUnit.leftStatus, leftStatus) == false ||
                             Objects.equals(cuItem.chargingUnit.rightStatus, rightStatus) == false ||
                             (now - cuItem.lastNotified) >= NOTIFY_INTERVAL;
                } else {
                    // A new unit starts the average with its first RSSI and a counter of 1. The
                    // update below counts that reading again, giving (r + r) / 2 = r, so the first
                    // report is that reading.
                    cuItem = new CUStruct();
                    cuItem.chargingUnit = new BLEChargingUnit();
                    cuItem.averageRssiCounter = 1;
                    cuItem.averageRssi = scanResult.getRssi();
                    sChargingUnits.put(address, cuItem);

                    added = true;

                    notify = true;
                }

                // Fields are written in place, so the unit object that clients and points already
                // hold shows the new values even before any event is posted.
                cuItem.chargingUnit.device = scanResult.getDevice();
                cuItem.chargingUnit.serialNumberLastThreeDigits = serialNumberLastThreeDigits;
                cuItem.chargingUnit.leftStatus = leftStatus;
                cuItem.chargingUnit.rightStatus = rightStatus;
                cuItem.chargingUnit.lastTimeSeen = now;

                // Running mean in which the post-increment makes the divisor the new count. For
                // example, an average of -60 over 2 readings plus a new -66 gives (-120 + -66) / 3
                // = -62.
                cuItem.averageRssi = ((cuItem.averageRssi * cuItem.averageRssiCounter++) + scanResult.getRssi()) / cuItem.averageRssiCounter;

                if (notify) {
                    // Reports the mean of the readings since the last notify, then restarts it
                    // from zero. Between notifies, the reported rssi stays unchanged.
                    cuItem.chargingUnit.rssi = Math.round(cuItem.averageRssi);
                    cuItem.averageRssi = 0;
                    cuItem.averageRssiCounter = 0;
                    cuItem.lastNotified = now;

                    if (added)
                        ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onAdded(context, cuItem.chargingUnit));
                    else
                        ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onUpdated(context, cuItem.chargingUnit));
                }
            } else if (sChargingUnits.containsKey(address)) {
                // Known device no longer advertises valid instance data - remove it
                CUStruct cuItem = sChargingUnits.remove(address);
                assert cuItem != null && cuItem.chargingUnit != null;
                ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onRemoved(context, cuItem.chargingUnit));
            }
        }
    }

    /**
     * Called from the receiver and from internalStart. It only informs clients, and the caller is
     * the one that stops the scan.
     */
    private static void onBluetoothDisabled(Context context) {
        synchronized (sLock) {
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onBluetoothDisabled(context));
        }
    }

    private static void onError(Context context, int errorCode) {
        synchronized (sLock) {
            ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onError(context, errorCode));
        }
    }

    // Must be synchronized
    private static void onCheckExpiredChargingUnits(Context context) {
        // Expired addresses are collected first and removed after the loop, because removing
        // during entrySet iteration would throw ConcurrentModificationException.
        synchronized (sLock) {
            long now = SystemClock.elapsedRealtime();
            List<String> toBeRemoved = new ArrayList<>();

            for (Map.Entry<String, CUStruct> entry : sChargingUnits.entrySet()) {
                if ((now - entry.getValue().chargingUnit.lastTimeSeen) > DISAPPEAR_TIMEOUT)
                    toBeRemoved.add(entry.getKey());
            }

            for (String address : toBeRemoved) {
                CUStruct cuItem = sChargingUnits.remove(address);

                if (cuItem != null)
                    ThreadUtils.forEachPostOnUiThread(sCallbacks, c -> c.onRemoved(context, cuItem.chargingUnit));
            }
        }
    }

    /**
     * Compares the byte as an ASCII digit character. Any other value, including a raw 1 rather
     * than '1', gives NOT_AVAILABLE.
     */
    private static BLEChargingUnit.Status parseStatus(byte digit) {
        switch ((char) digit) {
            case '1': return BLEChargingUnit.Status.IDLE;
            case '2': return BLEChargingUnit.Status.CHARGE;
            case '3': return BLEChargingUnit.Status.BOOKING;
            case '4': return BLEChargingUnit.Status.FAULT;
            case '5': return BLEChargingUnit.Status.WAITING_FOR_PLUG;
            case '6': return BLEChargingUnit.Status.WAITING_FOR_UNPLUG;
            case '7': return BLEChargingUnit.Status.BUSY;
            default: return BLEChargingUnit.Status.NOT_AVAILABLE;
        }
    }

    /**
     * Scanner-side bookkeeping kept beside the unit that clients see: the last notify time and the
     * RSSI average state between notifies.
     */
    private static class CUStruct {
        private BLEChargingUnit chargingUnit;
        private long lastNotified;
        private float averageRssi;
        private int averageRssiCounter;
    }
}
