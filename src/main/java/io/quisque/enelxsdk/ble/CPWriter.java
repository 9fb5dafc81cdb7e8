/*
 * Writes a payload to one characteristic of the unit behind a charging point. The field and side
 * choose one of four characteristic UUIDs, and a CUWriter built in the constructor performs the
 * write when start is called. Its error and success results are posted to this class's abstract
 * hooks on the UI thread.
 */
package io.quisque.enelxsdk.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.utils.ThreadUtils;

import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) abstract class CPWriter {
    enum Field { NOTIFY, CHARGE }

    private CUWriter cuWriter;

    CPWriter(BLEChargingPoint chargingPoint, Field field, byte[] payload) {
        // uuid stays null only when the field or side has no case below, which the check that
        // follows turns into an exception at construction.
        UUID uuid = null;

        switch (field) {
            case NOTIFY:
                switch (chargingPoint.side) {
                    case LEFT: uuid = UUIDs.CU_CHARACTERISTIC_NOTIFY_LEFT; break;
                    case RIGHT: uuid = UUIDs.CU_CHARACTERISTIC_NOTIFY_RIGHT; break;
                } break;
            case CHARGE:
                switch (chargingPoint.side) {
                    case LEFT: uuid = UUIDs.CU_CHARACTERISTIC_CHARGE_LEFT; break;
                    case RIGHT: uuid = UUIDs.CU_CHARACTERISTIC_CHARGE_RIGHT; break;
                } break;
        }

        if (uuid == null)
            throw new IllegalArgumentException("unable to associate characteristic UUID to field "
                    + field + " on side " + chargingPoint.side);

        // The device is read from the unit the point holds at construction, so a later unit swap
        // by the scanner does not change this writer's target.
        cuWriter = new CUWriter(chargingPoint.chargingUnit.device, uuid, payload) {
            @Override void onError(Exception exception) {
                ThreadUtils.postOnUiThread(() -> CPWriter.this.onError(exception));
            }

            @Override void onSuccess() {
                ThreadUtils.postOnUiThread(CPWriter.this::onSuccess);
            }
        };
    }

    /**
     * Each call hands the same CUWriter to start again, and no new writer is built.
     */
    void start(Context context) {
        cuWriter.start(context);
    }

    abstract void onError(Exception exception);
    abstract void onSuccess();
}
