/*
 * Fixed Bluetooth LE UUIDs shared within the package; CUWriter scans discovered services for
 * CU_SERVICE and takes its characteristic only from that service.
 */
package io.quisque.enelxsdk.ble;

import java.util.UUID;

class UUIDs {
    static final UUID EDDYSTONE_SERVICE = UUID.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    /**
     * A characteristic under any other service is never used; CUWriter reports "GATT
     * characteristic not found" instead.
     */
    static final UUID CU_SERVICE = UUID.fromString("45560100-0000-1000-8000-00805F00176E");
    static final UUID CU_CHARACTERISTIC_NOTIFY_LEFT = UUID.fromString("45560240-0000-1000-8000-00805F00176E");
    static final UUID CU_CHARACTERISTIC_NOTIFY_RIGHT = UUID.fromString("45560340-0000-1000-8000-00805F00176E");
    static final UUID CU_CHARACTERISTIC_CHARGE_LEFT = UUID.fromString("45560241-0000-1000-8000-00805F00176E");
    static final UUID CU_CHARACTERISTIC_CHARGE_RIGHT = UUID.fromString("45560341-0000-1000-8000-00805F00176E");
}
