/*
 * Mutable record of one scanned unit's device, serial digits, per-side status, averaged RSSI and
 * last-seen time.
 */
package io.quisque.enelxsdk.ble;

import android.bluetooth.BluetoothDevice;

class BLEChargingUnit {
    enum Status { NOT_AVAILABLE, IDLE, CHARGE, BOOKING, FAULT, WAITING_FOR_PLUG, WAITING_FOR_UNPLUG, BUSY }

    BluetoothDevice device;
    String serialNumberLastThreeDigits;
    Status leftStatus;
    Status rightStatus;
    int rssi;
    long lastTimeSeen;
}
