/*
 * Performs one GATT write: connect to the device, discover services, find the characteristic in
 * the unit service, write the stored value, then close. Each step is started from the callback of
 * the step before. Each failure closes the client and posts onError. A completed write to the
 * target characteristic posts onSuccess or onError, depending on its status. All results are
 * delivered on the UI thread.
 */
package io.quisque.enelxsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.UUID;

/* package */ @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class CUWriter {

    private BluetoothDevice mDevice;

    private UUID mCharacteristicId;

    /**
     * Written as given, and set on the characteristic only after discovery finds it.
     */
    private byte[] mValue;

    /* package */ CUWriter(BluetoothDevice device, UUID characteristicId, byte[] value) {
        mDevice = device;
        mCharacteristicId = characteristicId;
        mValue = value;
    }

    /* package */ void start(Context context) {
        // Open CU GATT connection and register connection callback
        if (!mDevice.connectGatt(context, false, new BluetoothGattCallback() {

            // Only the first successful connection is acted on. After it, only a disconnect is: the
            // link dropped before the write completed.
            private boolean mConnected = false;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (!mConnected) {
                    // Success requires both a GATT_SUCCESS status and the connected state.
                    // Anything else before that counts as a failed attempt.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                        // Connected
                        mConnected = true;
                        // Discover GATT services
                        if (!gatt.discoverServices()) {
                            // Discovery could not be started, so no onServicesDiscovered call will
                            // follow. The client is closed and the error is reported here.
                            gatt.close();
                            // Notify error
                            Utils.postOnUiThread(() ->
                                    CUWriter.this.onError(new Exception("GATT service discovery failed")));
                        }
                    } else {
                        // Any state change before a successful connection reports a failure. The
                        // client is closed, so no further change is reported.
                        gatt.close();
                        Utils.postOnUiThread(() ->
                                CUWriter.this.onError(new Exception("GATT connection failed")));
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // Reached only after a successful connect. Once connected, any state change
                    // other than a disconnect is ignored.
                    gatt.close();
                    Utils.postOnUiThread(() ->
                            CUWriter.this.onError(new Exception("GATT connection lost")));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Get characteristic
                    BluetoothGattCharacteristic characteristic = null;
                    // Only the first service with the unit UUID is searched. A missing service and
                    // a missing characteristic both end in "characteristic not found".
                    final List<BluetoothGattService> services = gatt.getServices();
                    for (final BluetoothGattService service : services) {
                        if (UUIDs.CU_SERVICE.equals(service.getUuid())) {
                            characteristic = service.getCharacteristic(mCharacteristicId);
                            break;
                        }
                    }
                    // The value is set on the characteristic object and then written in a single
                    // request.
                    if (characteristic != null) {
                        // Set new value
                        characteristic.setValue(mValue);
                        // Write GATT characteristic
                        if (!gatt.writeCharacteristic(characteristic)) {
                            // A false return means no onCharacteristicWrite call will arrive, so
                            // the failure is reported here.
                            gatt.close();
                            Utils.postOnUiThread(() ->
                                    CUWriter.this.onError(new Exception("GATT write characteristic failed")));
                        }
                    } else {
                        gatt.close();
                        Utils.postOnUiThread(() ->
                                CUWriter.this.onError(new Exception("GATT characteristic not found")));
                    }
                } else {
                    gatt.close();
                    Utils.postOnUiThread(() ->
                            CUWriter.this.onError(new Exception("GATT service discovery failed")));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Only the callback for the target characteristic finishes the operation.
                // Callbacks for other UUIDs leave the connection open.
                if (mCharacteristicId.equals(characteristic.getUuid())) {
                    // Closing the client also drops the connection
                    gatt.close();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Notify success
                        Utils.postOnUiThread(() ->
                                CUWriter.this.onSuccess());
                    } else {
                        // Notify error
                        Utils.postOnUiThread(() ->
                                CUWriter.this.onError(new Exception("GATT write characteristic failed")));
                    }
                }
            }
        }).connect()) {
            // Notify error
            Utils.postOnUiThread(() ->
                    onError(new Exception("GATT connection failed")));
        }
    }

    /* package */ abstract void onError(Exception exception);

    /* package */ abstract void onSuccess();
}
