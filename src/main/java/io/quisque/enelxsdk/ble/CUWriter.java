package io.quisque.enelxsdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.utils.ThreadUtils;

import java.util.List;
import java.util.UUID;

/**
 * Class responsible for connecting to a charging unit and writing a characteristic. The result of
 * the write operation is reflected in {@link #onSuccess()} and {@link #onError(Exception)}.
 *
 * @see CPWriter
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class CUWriter {
    /**
     * Device, characteristic and value are fixed at construction. A writer performs exactly one
     * write, and start builds a fresh GATT connection for it.
     */
    private final BluetoothDevice mDevice;
    private final UUID mCharacteristicId;
    private final byte[] mValue;

    /**
     * Creates a new writer and specifies the charging unit, characteristic and value to be written.
     *
     * @param device           The device.
     * @param characteristicId The characteristic uuid.
     * @param value            The value to be written.
     */
    CUWriter(BluetoothDevice device, UUID characteristicId, byte[] value) {
        mDevice = device;
        mCharacteristicId = characteristicId;
        mValue = value;
    }

    /**
     * Starts the writer.
     *
     * @param context The context.
     */
    void start(Context context) {
        // Connect to the gatt
        boolean success = mDevice.connectGatt(context, false, new BluetoothGattCallback() {
            // Only the first connection state change is acted on. The disconnect issued later on
            // success or failure raises another state change, and this flag keeps it from being
            // handled as a new connection.
            private boolean mConnected = false;
            // Set once a result is posted, so that the disconnect issued then is not taken for a
            // dropped link.
            private boolean mDone = false;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Once mConnected is set, a later state change is acted on only when the link drops
                // before a result is posted.
                if (!mConnected) {
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        // Connection succeeded, so discover the gatt services
                        mConnected = true;
                        // A false return means discovery was never started, so no
                        // onServicesDiscovered will follow and the error has to be reported here.
                        if (!gatt.discoverServices()) {
                            mDone = true;
                            gatt.disconnect();
                            gatt.close();
                            ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT service discovery failed")));
                        }
                    } else {
                        // Connection failed
                        gatt.disconnect();
                        gatt.close();
                        ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT connection failed")));
                    }
                } else if (!mDone && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The link dropped before the write completed
                    gatt.close();
                    ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT connection lost")));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Gatt service discovery succeeded, so write the characteristic
                    BluetoothGattCharacteristic characteristic = null;
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService service : services) {
                        // Only the first service with the CU_SERVICE uuid is searched. The loop
                        // stops there even if that service lacks the characteristic, which then
                        // ends as "characteristic not found".
                        if (UUIDs.CU_SERVICE.equals(service.getUuid())) {
                            characteristic = service.getCharacteristic(mCharacteristicId);
                            break;
                        }
                    }
                    if (characteristic != null) {
                        // The value must be set before writeCharacteristic, because the write
                        // sends whatever value the characteristic holds at that moment.
                        characteristic.setValue(mValue);
                        // A false return means the write was not queued, so onCharacteristicWrite
                        // will not arrive and this is the only place the failure is seen.
                        if (!gatt.writeCharacteristic(characteristic)) {
                            mDone = true;
                            gatt.disconnect();
                            gatt.close();
                            ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT write characteristic failed")));
                        }
                    } else {
                        // Could not find the characteristic
                        mDone = true;
                        gatt.disconnect();
                        gatt.close();
                        ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT characteristic not found")));
                    }
                } else {
                    // GATT service discovery failed
                    mDone = true;
                    gatt.disconnect();
                    gatt.close();
                    ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT service discovery failed")));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Write results for other characteristics are ignored. Only this writer's uuid
                // ends the session.
                if (mCharacteristicId.equals(characteristic.getUuid())) {
                    // Write was completed
                    mDone = true;
                    gatt.disconnect();
                    gatt.close();
                    // The disconnect and close above run for both outcomes, so the connection is
                    // dropped and released before either onSuccess or onError is posted.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        ThreadUtils.postOnUiThread(() -> onSuccess());
                    } else {
                        ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT write characteristic failed")));
                    }
                }
            }
        }).connect();
        // Covers only the connect request being refused outright. Failures after that point arrive
        // through onConnectionStateChange.
        if (!success) {
            ThreadUtils.postOnUiThread(() -> onError(new Exception("GATT connection failed")));
        }
    }

    /**
     * Called when the characteristic write has failed for any reason.
     *
     * @param exception The error.
     */
    abstract void onError(Exception exception);

    /**
     * Called when the characteristic was successfully written.
     */
    abstract void onSuccess();
}
