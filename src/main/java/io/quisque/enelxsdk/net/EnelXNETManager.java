/*
 * Static entry point to a charging network service: it scans for nearby charging points, starts
 * and stops charges, and loads a single charge. startScan, startCharge, stopCharge and loadCharge
 * each check their arguments, then that the base URL and app id are set, then runtime permissions,
 * and only then pass work to CPScanner or an HTTP call object. Results reach the caller's callback
 * through ThreadUtils. Start and stop charge follow their first request with a Polling loop of
 * GetChargeCall requests every 3000 ms. The loop ends on a target status, an error, or a 120000 ms
 * timeout.
 */
package io.quisque.enelxsdk.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.quisque.enelxsdk.httpclient.Callback;
import io.quisque.enelxsdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnelXNETManager {

    private static final String LOG_TAG = "QEnelX.NET";
    /**
     * getMissingPermissions checks these before any scan or charge operation; any one not granted
     * aborts the operation with a MISSING_PERMISSIONS error.
     */
    private static final String[] sPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK,
    };
    /**
     * Maps each caller's ScanCallback to the CPScanner.Callback wrapping it. stopScan uses this to
     * find the wrapper to stop, and startScan uses it to ignore a listener that is already
     * scanning. Entries are added in startScan and removed only in stopScan.
     */
    private static final Map<ScanCallback, CPScanner.Callback> sScanCallbacks = new HashMap<>();
    /**
     * Static and shared by all operations; the value is read each time a call or scan is created,
     * so changing it later affects only new requests.
     */
    private static String sQAPIBaseUrl;
    private static String sQAPIAppId;

    public static void setQAPIBaseUrl(String baseUrl) {
        sQAPIBaseUrl = baseUrl;
    }

    public static void setQAPIAppId(String appId) {
        sQAPIAppId = appId;
    }

    /**
     * Returns the entries of sPermissions not yet granted, in declaration order; for example, only
     * ACCESS_FINE_LOCATION when the user denied location. Below API 23 permissions are granted at
     * install time, so the array is empty there. Never returns null.
     */
    public static String[] getMissingPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> result = new ArrayList<>();
            for (String p : sPermissions) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    result.add(p);
                }
            }
            return result.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }

    /**
     * Receives scan start and stop, errors, and charging-point changes, each forwarded through
     * ThreadUtils by the CPScanner wrapper built in startScan.
     */
    public interface ScanCallback {

        enum Error {
            MISSING_PERMISSIONS,
            LOCATION_SERVICES_NOT_AVAILABLE,
            LOCATION_SERVICES_DISABLED,
        }

        enum Event {
            APPEARED,
            UPDATED,
            DISAPPEARED,
        }

        void onScanStarted();

        void onScanStopped();

        void onScanError(Error error, Exception cause);

        /**
         * APPEARED comes when a point first matches the filters, UPDATED while it keeps matching,
         * and DISAPPEARED when it stops matching or the scanner removes it.
         */
        void onChargingPoint(NETChargingPoint cp, Event event);

    }

    /**
     * A null or empty filters array means no status filter; a distance of 0 is accepted, and only
     * negative values throw.
     */
    public static void startScan(
            Context context,
            NETChargingPoint.Status[] filters,
            int maxDistanceInKilometers,
            ScanCallback callback
    ) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (maxDistanceInKilometers < 0) {
            throw new IllegalArgumentException("maxDistanceInKilometers is less than 0");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        // The state check runs after the argument checks, so bad arguments raise
        // IllegalArgumentException even when the manager is not configured.
        checkConsistentState();

        // A listener that is already registered is ignored silently, so a second startScan with
        // the same callback does not start another scan.
        if (sScanCallbacks.containsKey(callback)) {
            return;
        }

        String[] missingPermissions = getMissingPermissions(context);
        // Nothing is registered on this path, so the same callback can call startScan again once
        // permissions are granted.
        if (missingPermissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onScanError(ScanCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        // Wrapper handed to CPScanner; it filters points by status and turns scanner notifications
        // into ScanCallback events.
        CPScanner.Callback locationCallback = new CPScanner.Callback() {

            // Points reported as APPEARED and not yet DISAPPEARED. Membership uses
            // NETChargingPoint.equals and decides whether a change becomes UPDATED, DISAPPEARED or
            // a late APPEARED.
            private final List<NETChargingPoint> mChargingPoints = new ArrayList<>();

            @Override
            void onLocationServicesNotAvailable(Context context) {
                ThreadUtils.postOnUiThread(() -> callback.onScanError(ScanCallback.Error.LOCATION_SERVICES_NOT_AVAILABLE, new Exception("no location service available on current devices")));
            }

            @Override
            void onLocationServicesDisabled(Context context) {
                ThreadUtils.postOnUiThread(() -> callback.onScanError(ScanCallback.Error.LOCATION_SERVICES_DISABLED, new Exception("all location providers are currently disabled")));
            }

            @Override
            void onStarted(Context context) {
                ThreadUtils.postOnUiThread(() -> callback.onScanStarted());
            }

            @Override
            void onStopped(Context context) {
                ThreadUtils.postOnUiThread(() -> callback.onScanStopped());
            }

            @Override
            void onAdded(Context context, NETChargingPoint cp) {
                // A point added while it does not match is not kept; if it matches later,
                // onUpdated reports it as APPEARED.
                if (matches(cp, filters)) {
                    mChargingPoints.add(cp);
                    ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.APPEARED));
                }
            }

            @Override
            void onUpdated(Context context, NETChargingPoint cp) {
                // There are four cases. Tracked and matching gives UPDATED; tracked and no longer
                // matching is dropped with DISAPPEARED. Untracked and now matching is added with
                // APPEARED; untracked and not matching is ignored.
                boolean matches = matches(cp, filters);
                if (mChargingPoints.contains(cp)) {
                    if (matches) {
                        ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.UPDATED));
                    } else {
                        mChargingPoints.remove(cp);
                        ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.DISAPPEARED));
                    }
                } else if (matches) {
                    mChargingPoints.add(cp);
                    ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.APPEARED));
                }
            }

            @Override
            void onRemoved(Context context, NETChargingPoint cp) {
                // Only points that were reported get DISAPPEARED, so points the filter rejected
                // leave without an event.
                if (mChargingPoints.contains(cp)) {
                    mChargingPoints.remove(cp);
                    ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.DISAPPEARED));
                }
            }

            // A point passes when its status is the same constant as any filter entry. With a
            // non-empty filter, a null status never passes.
            private boolean matches(NETChargingPoint cp, NETChargingPoint.Status[] filters) {
                if (filters == null || filters.length == 0) {
                    return true;
                }

                NETChargingPoint.Status status = cp.getStatus();
                if (status == null) {
                    return false;
                }

                for (NETChargingPoint.Status filter : filters) {
                    if (filter == status) {
                        return true;
                    }
                }
                return false;
            }
        };
        // Registered before the scan starts, so stopScan can find the wrapper as soon as scanning
        // runs.
        sScanCallbacks.put(callback, locationCallback);

        CPScanner.start(
                context,
                sQAPIBaseUrl,
                sQAPIAppId,
                maxDistanceInKilometers,
                locationCallback
        );
    }

    /**
     * An unknown or already stopped callback does nothing. The mapping is removed before
     * CPScanner.stop, so a second stopScan for the same listener is a no-op.
     */
    public static void stopScan(
            Context context,
            ScanCallback callback
    ) {
        CPScanner.Callback locationCallback = sScanCallbacks.remove(callback);
        if (locationCallback != null) {
            CPScanner.stop(context, locationCallback);
        }
    }

    /**
     * 2 * 60 * 1000 = 120000 ms, compared against SystemClock.elapsedRealtime, which keeps
     * counting through deep sleep.
     */
    private static final long START_CHARGE_TIMEOUT = 2 * 60 * 1000;
    /**
     * Five failed polls in a row end polling with an error; any successful poll resets the count.
     */
    private static final int START_CHARGE_MAX_CONSECUTIVE_FAILURES = 5;

    /**
     * onRequestSent fires once the start request succeeds. Polling then ends with either
     * onChargeStarted or onError. A failed first request gives onError alone.
     */
    public interface StartChargeCallback {

        /**
         * Apart from MISSING_PERMISSIONS and TIMEOUT, constants are matched by name against the
         * error code of a failed request; any code without a matching name becomes OTHER.
         */
        enum Error {
            MISSING_PERMISSIONS,
            TIMEOUT,
            CAR_NOT_FOUND,
            CHARGE_USER_HAS_NOT_ELECTRIC_CAR,
            DEBIT_PENDING,
            CHARGE_CARD_NOT_FOUND,
            CHARGE_CARD_NOT_ASSOCIATED_TO_THE_USER,
            CHARGE_CARD_INVALID_STATUS,
            CHARGE_SERVICE_NOT_ACTIVE,
            R2C_NOT_IN_PARKING_MODE,
            OTHER,
        }

        void onRequestSent();

        void onChargeStarted(String chargeId);

        void onError(Error error, Exception cause);

    }

    /**
     * Overload that takes the evseId from the charging point; the remaining null checks happen in
     * the String overload.
     */
    public static void startCharge(
            Context context,
            NETChargingPoint chargingPoint,
            String authToken,
            String chargeCardUid,
            StartChargeCallback callback
    ) {
        if (chargingPoint == null) {
            throw new IllegalArgumentException("chargingPoint is null");
        }

        startCharge(
                context,
                chargingPoint.evseId,
                authToken,
                chargeCardUid,
                callback
        );
    }

    public static void startCharge(
            Context context,
            String evseId,
            final String authToken,
            String chargeCardUid,
            StartChargeCallback callback
    ) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (evseId == null) {
            throw new IllegalArgumentException("evseId is null");
        }
        if (authToken == null) {
            throw new IllegalArgumentException("authToken is null");
        }
        if (chargeCardUid == null) {
            throw new IllegalArgumentException("chargeCardUid is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        checkConsistentState();

        String[] missingPermissions = getMissingPermissions(context);
        if (missingPermissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onError(StartChargeCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        StartChargeCall call = new StartChargeCall(
                sQAPIBaseUrl,
                sQAPIAppId,
                authToken,
                evseId,
                chargeCardUid
        );

        // The first response carries the charge id; from then on the charge is followed only by
        // polling.
        call.execute(context, new Callback<String, QAPIException>() {

            @Override
            public void onResponse(String chargeId) {
                // Posted before polling begins, so the caller learns the request was accepted even
                // if polling later times out. The first poll runs 3000 ms after this.
                ThreadUtils.postOnUiThread(() -> callback.onRequestSent());
                // poll the charge status until it becomes active, fails or times out
                new Polling() {

                    // ts and failures belong to the Polling instance, and each retry reuses that
                    // same instance, so both values carry over from poll to poll. ts stays 0 until
                    // the first run.
                    private long ts;
                    private int failures = 0;

                    @Override
                    protected void run() {
                        // the timeout is measured from the first poll
                        if (ts == 0L) {
                            ts = SystemClock.elapsedRealtime();
                        }
                        new GetChargeCall(sQAPIBaseUrl, sQAPIAppId, authToken, chargeId).execute(context, new Callback<NETChargeInfo, QAPIException>() {

                            @Override
                            public void onResponse(NETChargeInfo charge) {
                                // Reset on every response, so only consecutive failures count
                                // toward the limit.
                                failures = 0;
                                Log.d(LOG_TAG, "Polling charge info result for start charge: " + charge);
                                // ACTIVE is checked before the timeout, so a charge that turns
                                // active on a late poll still counts as started.
                                if (NETChargeInfo.Status.ACTIVE.equals(charge.status)) {
                                    ThreadUtils.runOnUiThread(() -> callback.onChargeStarted(chargeId));
                                    return;
                                }
                                // Example: first poll at t=10000 ms; a reply at t=130000 ms that
                                // is still PENDING gives TIMEOUT, since 120000 ms have passed.
                                if (SystemClock.elapsedRealtime() - ts >= START_CHARGE_TIMEOUT) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.TIMEOUT, new Exception("Timeout after " + START_CHARGE_TIMEOUT + " ms")));
                                    return;
                                }
                                // Only PENDING keeps polling. Any other status that is not ACTIVE,
                                // such as FAILED or EXPIRED, ends with OTHER carrying that status.
                                if (NETChargeInfo.Status.PENDING.equals(charge.status)) {
                                    retry(3000L);
                                    return;
                                }
                                ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("Charge Status: " + charge.status)));
                            }

                            @Override
                            public void onFailure(QAPIException failure) {
                                Log.e(LOG_TAG, "Failure while polling charge info for a start charge operation", failure);
                                failures++;
                                // Polling retries only while the failure is not final and the
                                // consecutive count has not reached five. Failures 1 to 4 retry
                                // unless the window has passed; the fifth reports the failure's
                                // own error code.
                                if (!failure.isFinal() && failures != START_CHARGE_MAX_CONSECUTIVE_FAILURES) {
                                    if (SystemClock.elapsedRealtime() - ts >= START_CHARGE_TIMEOUT) {
                                        ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.TIMEOUT, new Exception("timeout after " + START_CHARGE_TIMEOUT + " ms")));
                                    } else {
                                        retry(3000L);
                                    }
                                } else {
                                    // parseError maps a code such as "CHARGE_CARD_NOT_FOUND" to
                                    // the constant of that name; codes such as "CALL_ERROR" become
                                    // OTHER.
                                    ThreadUtils.postOnUiThread(() -> callback.onError(parseError(failure.getErrorCode()), getCause(failure)));
                                }
                            }
                        });
                    }
                }.start(3000L);
            }

            @Override
            public void onFailure(QAPIException failure) {
                // A failed start request skips onRequestSent and polling entirely.
                ThreadUtils.postOnUiThread(() -> callback.onError(parseError(failure.getErrorCode()), getCause(failure)));
            }

            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for a null code; both are caught and turned into OTHER.
            private StartChargeCallback.Error parseError(String errorCode) {
                try {
                    return StartChargeCallback.Error.valueOf(errorCode);
                } catch (Throwable e) {
                    return StartChargeCallback.Error.OTHER;
                }
            }

            // The QAPIException itself is the cause, so callers can read its code and message.
            private Exception getCause(QAPIException failure) {
                return failure;
            }
        });
    }

    /**
     * Same 120000 ms window and five-failure limit as the start flow, applied to stop polling.
     */
    private static final long STOP_CHARGE_TIMEOUT = 2 * 60 * 1000;
    private static final int STOP_CHARGE_MAX_CONSECUTIVE_FAILURES = 5;

    public interface StopChargeCallback {

        enum Error {
            MISSING_PERMISSIONS,
            TIMEOUT,
            CHARGE_NOT_FOUND,
            OTHER,
        }

        void onRequestSent();

        /**
         * Receives the COMPLETED charge info from the last poll.
         */
        void onChargeStopped(NETChargeInfo charge);

        void onError(Error error, Exception cause);
    }

    /**
     * Argument checks run before the state check, as in startCharge.
     */
    public static void stopCharge(
            Context context,
            String authToken,
            String chargeId,
            StopChargeCallback callback
    ) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (chargeId == null) {
            throw new IllegalArgumentException("chargingPoint is null");
        }
        if (authToken == null) {
            throw new IllegalArgumentException("authToken is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        checkConsistentState();

        String[] missingPermissions = getMissingPermissions(context);
        if (missingPermissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onError(StopChargeCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        StopChargeCall call = new StopChargeCall(
                sQAPIBaseUrl,
                sQAPIAppId,
                authToken,
                chargeId
        );

        call.execute(context, new Callback<Void, QAPIException>() {

            @Override
            public void onResponse(Void ignored) {
                // Posted before the first poll, which runs 3000 ms later.
                ThreadUtils.postOnUiThread(() -> callback.onRequestSent());
                // poll the charge status until it is completed, fails or times out
                new Polling() {

                    private long ts;
                    private int failures = 0;

                    @Override
                    protected void run() {
                        // the timeout is measured from the first poll
                        if (ts == 0L) {
                            ts = SystemClock.elapsedRealtime();
                        }
                        new GetChargeCall(sQAPIBaseUrl, sQAPIAppId, authToken, chargeId).execute(context, new Callback<NETChargeInfo, QAPIException>() {

                            @Override
                            public void onResponse(NETChargeInfo charge) {
                                failures = 0;
                                Log.d(LOG_TAG, "Polling charge info result for stop charge: " + charge);
                                // COMPLETED is the only success status, and it is checked before
                                // the timeout.
                                if (NETChargeInfo.Status.COMPLETED.equals(charge.status)) {
                                    ThreadUtils.runOnUiThread(() -> callback.onChargeStopped(charge));
                                    return;
                                }
                                if (SystemClock.elapsedRealtime() - ts >= STOP_CHARGE_TIMEOUT) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.TIMEOUT, new Exception("timeout after " + STOP_CHARGE_TIMEOUT + " ms")));
                                    return;
                                }
                                // ACTIVE and STOPPED count as still in progress and are polled
                                // again after 3000 ms. Any other status, for example FAILED or
                                // PENDING, ends with OTHER.
                                if (!NETChargeInfo.Status.ACTIVE.equals(charge.status)
                                        && !NETChargeInfo.Status.STOPPED.equals(charge.status)) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.OTHER, new Exception("Charge Status: " + charge.status)));
                                    return;
                                }
                                retry(3000L);
                            }

                            @Override
                            public void onFailure(QAPIException failure) {
                                Log.e(LOG_TAG, "Failure while polling charge info for a start charge operation", failure);
                                failures++;
                                // Same rule as the start flow: failures 1 to 4 retry unless the
                                // failure is final or the window has passed, and the fifth ends
                                // with the mapped error.
                                if (!failure.isFinal() && failures != STOP_CHARGE_MAX_CONSECUTIVE_FAILURES) {
                                    if (SystemClock.elapsedRealtime() - ts >= STOP_CHARGE_TIMEOUT) {
                                        ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.TIMEOUT, new Exception("timeout after " + STOP_CHARGE_TIMEOUT + " ms")));
                                    } else {
                                        retry(3000L);
                                    }
                                } else {
                                    // A code such as "CHARGE_NOT_FOUND" maps to that constant;
                                    // unknown codes give OTHER.
                                    ThreadUtils.postOnUiThread(() -> callback.onError(parseError(failure.getErrorCode()), getCause(failure)));
                                }
                            }
                        });
                    }
                }.start(3000L);
            }

            @Override
            public void onFailure(QAPIException failure) {
                ThreadUtils.postOnUiThread(() -> callback.onError(parseError(failure.getErrorCode()), getCause(failure)));
            }

            private StopChargeCallback.Error parseError(String errorCode) {
                try {
                    return StopChargeCallback.Error.valueOf(errorCode);
                } catch (Throwable e) {
                    return StopChargeCallback.Error.OTHER;
                }
            }

            private Exception getCause(QAPIException failure) {
                return failure;
            }
        });
    }

    /**
     * Callback for a one-shot lookup of a charge, with no polling.
     */
    public interface LoadChargeCallback {

        enum Error {
            MISSING_PERMISSIONS,
            CHARGE_NOT_FOUND,
            OTHER,
        }

        void onSuccess(NETChargeInfo charge);

        void onError(Error error, Exception cause);
    }

    public static void loadCharge(
            Context context,
            String authToken,
            String chargeId,
            LoadChargeCallback callback
    ) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (chargeId == null) {
            throw new IllegalArgumentException("chargingPoint is null");
        }
        if (authToken == null) {
            throw new IllegalArgumentException("authToken is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        checkConsistentState();

        String[] missingPermissions = getMissingPermissions(context);
        if (missingPermissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onError(LoadChargeCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
            return;
        }

        GetChargeCall call = new GetChargeCall(
                sQAPIBaseUrl,
                sQAPIAppId,
                authToken,
                chargeId
        );

        call.execute(context, new Callback<NETChargeInfo, QAPIException>() {

            @Override
            public void onResponse(NETChargeInfo charge) {
                // Delivers the charge whatever its status, without checking it.
                ThreadUtils.postOnUiThread(() -> callback.onSuccess(charge));
            }

            @Override
            public void onFailure(QAPIException failure) {
                // For example, a 404 reply yields "STATUS_CODE_404", which has no matching
                // constant and becomes OTHER.
                ThreadUtils.postOnUiThread(() -> callback.onError(parseError(failure.getErrorCode()), getCause(failure)));
            }

            private LoadChargeCallback.Error parseError(String errorCode) {
                try {
                    return LoadChargeCallback.Error.valueOf(errorCode);
                } catch (Throwable e) {
                    return LoadChargeCallback.Error.OTHER;
                }
            }

            private Exception getCause(QAPIException failure) {
                return failure;
            }
        });
    }

    /**
     * Checks only that both values are non-null; an empty string passes.
     */
    private static void checkConsistentState() {
        if (sQAPIBaseUrl == null || sQAPIAppId == null) {
            throw new IllegalStateException("please set QAPI Base url and App ID with setQAPIBaseUrl() and setQAPIAppId() before calling any other method of this manager");
        }
    }
}
