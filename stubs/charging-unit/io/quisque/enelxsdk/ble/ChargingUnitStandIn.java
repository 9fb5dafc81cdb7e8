package io.quisque.enelxsdk.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for a charging unit, which is a device: it advertises the Eddystone-UID frame that
 * CUScanner reads, to the active scans whose filters match it, and serves the CU service over
 * Robolectric's GATT. The test moves its statuses; each change is advertised again.
 */
class ChargingUnitStandIn {

    final BluetoothDevice mDevice;
    final BluetoothGattService mService = new BluetoothGattService(UUIDs.CU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final String mSerialNumberLastThreeDigits;
    BluetoothGatt mGatt;
    int mWriteResult = BluetoothGatt.GATT_SUCCESS;
    boolean mAnswersWrites = true;

    private BLEChargingUnit.Status mLeftStatus;
    private BLEChargingUnit.Status mRightStatus;

    ChargingUnitStandIn(String address, String serialNumberLastThreeDigits, BLEChargingUnit.Status left, BLEChargingUnit.Status right) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mSerialNumberLastThreeDigits = serialNumberLastThreeDigits;
        mLeftStatus = left;
        mRightStatus = right;

        for (UUID uuid : new UUID[]{UUIDs.CU_CHARACTERISTIC_NOTIFY_LEFT, UUIDs.CU_CHARACTERISTIC_NOTIFY_RIGHT,
                UUIDs.CU_CHARACTERISTIC_CHARGE_LEFT, UUIDs.CU_CHARACTERISTIC_CHARGE_RIGHT}) {
            mService.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(mService);
            shadowOf(gatt).setWriteCharacteristicResult(mWriteResult);
            mGatt = gatt;
            // The wrapper forwards only connection changes and service discovery, so
            // onCharacteristicWrite never reaches the library, unlike a real unit, which answers
            // each acknowledged write; this flag, like mWriteResult, is read once per connection.
            if (!mAnswersWrites) {
                // The write goes out, but its answer never comes back
                BluetoothGattCallback library = shadowOf(gatt).getGattCallback();
                shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                        library.onConnectionStateChange(g, status, newState);
                    }
                    @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                        library.onServicesDiscovered(g, status);
                    }
                });
            }
        });
    }

    /**
     * What the library last wrote to the characteristic, or null.
     */
    byte[] written(UUID characteristic) {
        return mService.getCharacteristic(characteristic).getValue();
    }

    void setStatus(BLEChargingPoint.Side side, BLEChargingUnit.Status status) {
        if (side == BLEChargingPoint.Side.LEFT) {
            mLeftStatus = status;
        } else {
            mRightStatus = status;
        }
        advertise();
    }

    /**
     * Each call delivers one result, and only to scans active at that moment; a real unit keeps
     * advertising, so a scan started later sees nothing here until the next call.
     */
    void advertise() {
        // The status digit of each side is its place in BLEChargingUnit.Status: '1' IDLE, '2' CHARGE...
        byte[] frame = ByteBuffer.allocate(18)
                .put((byte) 0x00).put((byte) -20)
                .put("CUENELXBLE".getBytes(StandardCharsets.US_ASCII))
                .put((byte) 0x00).put(mSerialNumberLastThreeDigits.getBytes(StandardCharsets.US_ASCII))
                .put((byte) ('0' + mLeftStatus.ordinal())).put((byte) ('0' + mRightStatus.ordinal()))
                .array();
        byte[] advertisement = ByteBuffer.allocate(3 + 4 + 4 + frame.length)
                .put(new byte[]{2, 0x01, 0x06})
                .put(new byte[]{3, 0x03, (byte) 0xAA, (byte) 0xFE})
                .put(new byte[]{(byte) (3 + frame.length), 0x16, (byte) 0xAA, (byte) 0xFE}).put(frame)
                .array();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisement));
        // Signal strength is fixed at -60 dBm here, whereas a real unit's reading varies.
        ScanResult result = new ScanResult(mDevice, record, -60, SystemClock.elapsedRealtimeNanos());

        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
