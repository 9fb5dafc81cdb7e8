/*
 * Waits until one charging point's raw side status equals any status in a given set, then reports
 * that status. The CPWatcher base runs the scan and timeout, calls check on each added or updated
 * point, and calls onCompleted once check matches.
 */
package io.quisque.enelxsdk.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) abstract class CPLowStatusWatcher extends CPWatcher {
    private final BLEChargingUnit.Status[] mLowStatuses;

    /**
     * lowStatuses is the set that counts as a match. An empty set never matches, so only the
     * timeout or an error ends the watch.
     */
    CPLowStatusWatcher(BLEChargingPoint cp, long timeout, BLEChargingUnit.Status... lowStatuses) {
        super(cp, timeout);

        mLowStatuses = lowStatuses;
    }

    @Override boolean check(BLEChargingPoint cp) {
        BLEChargingUnit.Status lowStatus = getLowStatus(cp);

        for (BLEChargingUnit.Status status : mLowStatuses) {
            if (status == lowStatus)
                return true;
        }

        return false;
    }

    abstract void onLowStatusChanged(Context context, BLEChargingUnit.Status lowStatus);

    @Override void onCompleted(Context context, BLEChargingPoint cp) {
        onLowStatusChanged(context, getLowStatus(cp));
    }

    /**
     * Reads the raw unit status, not the folded public one, so states that fold together, such as
     * WAITING_FOR_PLUG and CHARGE, stay distinct.
     */
    private BLEChargingUnit.Status getLowStatus(BLEChargingPoint cp) {
        switch (cp.getSide()) {
            case LEFT: return cp.chargingUnit.leftStatus;
            case RIGHT: return cp.chargingUnit.rightStatus;
            default: return null;
        }
    }
}
