/*
 * Writes a byte value to the characteristic that serves a given field on a given side of a
 * charging point, using a unit writer bound to the point's device. The constructor resolves the
 * characteristic UUID and builds the writer. start runs the writer, and its result comes back to
 * onSuccess or onError on the UI thread.
 */
package io.quisque.enelxsdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.UUID;

/* package */ @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class CPWriter {

    /* package */ enum Field {
        NOTIFY,
        CHARGE
    }

    private CUWriter cuWriter;

    /* package */ CPWriter(ChargingPoint chargingPoint, Field field, byte[] value) {
        // Stays null unless both the field and the side match a case below.
        UUID uuid = null;
        switch (field) {
            case NOTIFY:
                switch (chargingPoint.side) {
                    case LEFT:
                        uuid = UUIDs.CU_CHARACTERISTIC_NOTIFY_LEFT;
                        break;
                    case RIGHT:
                        uuid = UUIDs.CU_CHARACTERISTIC_NOTIFY_RIGHT;
                        break;
                }
                break;
            case CHARGE:
                switch (chargingPoint.side) {
                    case LEFT:
                        uuid = UUIDs.CU_CHARACTERISTIC_CHARGE_LEFT;
                        break;
                    case RIGHT:
                        uuid = UUIDs.CU_CHARACTERISTIC_CHARGE_RIGHT;
                        break;
                }
                break;
        }
        // A field and side pair with no UUID fails here at construction, before any writer exists.
        // For example, a side other than LEFT or RIGHT ends up here.
        if (uuid == null) {
            throw new IllegalArgumentException("unable to associate characteristic UUID to field " + field + " on side " + chargingPoint.side);
        }
        // Create writer
        cuWriter = new CUWriter(chargingPoint.chargingUnit.device, uuid, value) {

            @Override
            void onError(Exception exception) {
                Utils.postOnUiThread(() ->
                        CPWriter.this.onError(exception));
            }

            @Override
            void onSuccess() {
                Utils.postOnUiThread(() ->
                        CPWriter.this.onSuccess());
            }
        };
    }

    /* package */ void start(Context context) {
        // Start writer
        cuWriter.start(context);
    }

    /* package */ abstract void onError(Exception exception);

    /* package */ abstract void onSuccess();
}
