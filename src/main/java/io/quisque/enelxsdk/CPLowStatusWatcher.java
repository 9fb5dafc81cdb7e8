/*
 * Waits until one side of a charging point reaches any status in a given set, and then reports the
 * status it found. The base watcher drives it: check decides on each scan event, and onCompleted
 * passes the matched status to onLowStatusChanged.
 */
package io.quisque.enelxsdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class CPLowStatusWatcher extends CPWatcher {
    /**
     * These are the accepted statuses. If none are given, check never succeeds, and the watcher
     * ends only by timeout, error or Bluetooth off.
     */
    private ChargingUnit.Status[] mLowStatuses;

    CPLowStatusWatcher(ChargingPoint cp, long timeout, ChargingUnit.Status... lowStatuses) {
        super(cp, timeout);
        this.mLowStatuses = lowStatuses;
    }

    @Override
    boolean check(ChargingPoint cp) {
        final ChargingUnit.Status lowStatus = getLowStatus(cp);
        for (final ChargingUnit.Status status : mLowStatuses) {
            if (status == lowStatus) {
                return true;
            }
        }
        return false;
    }

    abstract void onLowStatusChanged(Context context, ChargingUnit.Status lowStatus);

    @Override
    void onCompleted(Context context, ChargingPoint cp) {
        onLowStatusChanged(context, getLowStatus(cp));
    }

    /**
     * Reads the status for this point's side. A side other than LEFT or RIGHT gives null, which
     * matches only if null is among the accepted statuses.
     */
    private ChargingUnit.Status getLowStatus(ChargingPoint cp) {
        switch (cp.getSide()) {
            case LEFT:
                return cp.chargingUnit.leftStatus;
            case RIGHT:
                return cp.chargingUnit.rightStatus;
            default:
                return null;
        }
    }
}
