package io.quisque.enelxsdk.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import io.quisque.enelxsdk.utils.ThreadUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager class that can be used to scan for charging points and orchestrate charging sessions.
 *
 * <p>In order to use scanning methods, the user is required to grant proper Bluetooth and location
 * permissions if running API 23 or above.
 */
public abstract class EnelXBLEManager {

    /**
     * These are checked at runtime only from API 23. Below that, getMissingPermissions reports
     * none.
     */
    private static final String[] sPermissions = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Maps each public ScanCallback to the internal callback that drives its scan. An entry exists
     * only while that scan is active, and it is removed by stopScan or by onStopped. Keys are
     * compared with the callback's equals and hashCode.
     */
    private static final Map<ScanCallback, CPScanner.Callback> sScanCallbacks = new HashMap<>();

    /**
     * Returns whether the device supports the use of the manager.
     * For example, devices below API 21 do not support the use of {@link #startCharge(Context, BLEChargingPoint, String, StartChargeCallback)} and {@link #stopCharge(Context, BLEChargingPoint, String, StopChargeCallback)}.
     *
     * @param context The context.
     * @return {@code True} if supported, {@code false} otherwise.
     */
    public static boolean isSupported(Context context) {
        // All three must hold. A null default adapter means the device has no Bluetooth hardware,
        // and the SDK check comes first so the rest is never evaluated on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                BluetoothAdapter.getDefaultAdapter() != null &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns any missing permissions required for using the manager.
     *
     * @param context The context.
     * @return The missing permissions.
     */
    public static String[] getMissingPermissions(Context context) {
        // Below API 23 permissions are granted at install time, so an empty array is returned and
        // callers proceed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missingPermissions = new ArrayList<>();
            for (String permission : sPermissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
            // The result keeps the order of sPermissions. It is empty, never null, when everything
            // is granted.
            return missingPermissions.toArray(new String[missingPermissions.size()]);
        } else {
            return new String[0];
        }
    }

    /**
     * Returns whether Bluetooth is enabled at device level.
     *
     * @param context The context.
     * @return {@code True} if enabled, {@code false} otherwise.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without an adapter counts as disabled rather than throwing.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts scanning for charging points.
     *
     * <p>Once a charging point is detected, the callback will return an event and an instance of
     * {@link BLEChargingPoint}, which can later be passed to {@link #startCharge(Context, BLEChargingPoint, String, StartChargeCallback)} and {@link #stopCharge(Context, BLEChargingPoint, String, StopChargeCallback)}.
     *
     * <p>The order of the status filters is irrelevant as a charging point will only be detected
     * if the last status detected is among the specified values.
     *
     * <p>In order to use this method, the user should have granted proper Bluetooth and location
     * permissions if running API 23 or above, otherwise a
     * {@link ScanCallback.Error#MISSING_PERMISSIONS} callback error will be returned.
     *
     * <p>Calling this method multiple times with the same callback instance has no effect.
     *
     * @param context       The context.
     * @param statusFilters The charging point status filters.
     * @param callback      The callback.
     * @see #isSupported(Context)
     * @see #getMissingPermissions(Context)
     * @see #isBluetoothEnabled(Context)
     * @see #stopScan(Context, ScanCallback)
     */
    public static void startScan(Context context, BLEChargingPoint.Status[] statusFilters, ScanCallback callback) {
        // Null context or callback throws instead of being reported, since there may be no
        // callback to report to.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // A second start with the same callback, while its scan is still registered, is silently
        // ignored. It gets no onScanStarted and no error.
        if (sScanCallbacks.containsKey(callback)) {
            return;
        }

        // Check if the device supports the library
        if (!isSupported(context)) {
            // None of these precondition failures registers the callback, so a later startScan
            // with the same instance tries again.
            ThreadUtils.runOnUiThread(() -> callback.onScanError(ScanCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
            return;
        }

        // Check if the user has granted all the required permissions
        String[] permissions = getMissingPermissions(context);
        // The missing permissions are computed once and captured by the lambda, so the message
        // lists exactly what was checked.
        if (permissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onScanError(ScanCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(permissions))));
            return;
        }

        // Check if Bluetooth is enabled
        if (!isBluetoothEnabled(context)) {
            ThreadUtils.runOnUiThread(() -> callback.onScanError(ScanCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
            return;
        }

        // Create a cached instance of the scan callback
        CPScanner.Callback cpCallback = new CPScanner.Callback() {
            // Holds the points reported as APPEARED and not yet DISAPPEARED for this scan session.
            // UPDATED and DISAPPEARED are sent only for points in this list. Membership relies on
            // BLEChargingPoint equality.
            private final List<BLEChargingPoint> mChargingPoints = new ArrayList<>();

            @Override
            void onStarted(Context context) {
                ThreadUtils.postOnUiThread(callback::onScanStarted);
            }

            @Override
            void onStopped(Context context) {
                // The entry is dropped when the scanner itself stops, so startScan with the same
                // callback is accepted again afterwards.
                sScanCallbacks.remove(callback);
                ThreadUtils.postOnUiThread(callback::onScanStopped);
            }

            @Override
            void onBluetoothDisabled(Context context) {
                ThreadUtils.postOnUiThread(() -> callback.onScanError(ScanCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
            }

            @Override
            void onError(Context context, int code) {
                ThreadUtils.postOnUiThread(() -> callback.onScanError(ScanCallback.Error.OTHER, new Exception("scan error, code: " + code)));
            }

            // A point that does not match now is not tracked. It can still appear later through
            // onUpdated once its status matches.
            @Override
            void onAdded(Context context, BLEChargingPoint cp) {
                if (matches(cp, statusFilters)) {
                    mChargingPoints.add(cp);
                    ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.APPEARED));
                }
            }

            @Override
            void onUpdated(Context context, BLEChargingPoint cp) {
                // The four cases are: tracked and matching sends UPDATED. Tracked and no longer
                // matching sends DISAPPEARED. Untracked and now matching sends APPEARED. Untracked
                // and not matching sends nothing.
                boolean matches = matches(cp, statusFilters);
                if (mChargingPoints.contains(cp)) {
                    if (matches) {
                        ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.UPDATED));
                    } else {
                        mChargingPoints.remove(cp);
                        ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.DISAPPEARED));
                    }
                } else {
                    if (matches) {
                        mChargingPoints.add(cp);
                        ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.APPEARED));
                    }
                }
            }

            @Override
            void onRemoved(Context context, BLEChargingPoint cp) {
                // Points that never matched were never reported, so removing them sends no
                // DISAPPEARED.
                if (mChargingPoints.contains(cp)) {
                    mChargingPoints.remove(cp);
                    ThreadUtils.postOnUiThread(() -> callback.onChargingPoint(cp, ScanCallback.Event.DISAPPEARED));
                }
            }

            // Null or empty filters accept every point, including one whose status is null. With
            // filters present, a null status never matches. For example, filters {A, B} accept a
            // point with status B and reject one with status C.
            private boolean matches(BLEChargingPoint cp, BLEChargingPoint.Status[] statusFilters) {
                if (statusFilters == null || statusFilters.length == 0) {
                    return true;
                } else {
                    BLEChargingPoint.Status status = cp.getStatus();
                    if (status == null) {
                        return false;
                    } else {
                        for (BLEChargingPoint.Status statusFilter : statusFilters) {
                            if (statusFilter == status) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            }
        };

        // Save a reference to the callback and launch the scanner
        sScanCallbacks.put(callback, cpCallback);
        // The entry is stored just before the scanner starts, so that an onStopped raised during
        // or after start can remove it, and stopScan can find it.
        CPScanner.start(context, cpCallback);
    }

    /**
     * Stops a previously started scanning session.
     *
     * Calling this method multiple times with the same callback instance has no effect.
     *
     * @param context The context.
     * @param callback The callback.
     * @see #startScan(Context, BLEChargingPoint.Status[], ScanCallback)
     */
    @SuppressLint("NewApi")
    public static void stopScan(Context context, ScanCallback callback) {
        // An unknown, already stopped or null callback finds no entry, so repeated calls do
        // nothing. The context is only used when a scan is actually stopped.
        CPScanner.Callback cpCallback = sScanCallbacks.remove(callback);
        if (cpCallback != null) {
            CPScanner.stop(context, cpCallback);
        }
    }

    /**
     * Callback used for receiving events relative to a scanning session.
     */
    public interface ScanCallback {
        /**
         * Constants that represent possible errors that can occur when starting a scan session.
         */
        public enum Error {
            /**
             * The device does not support the necessary Bluetooth features required in order to enable scanning.
             */
            DEVICE_NOT_SUPPORTED,
            /**
             * The user did not grant the required Bluetooth and location permissions. This error only applies to API 23 and above devices.
             */
            MISSING_PERMISSIONS,
            /**
             * Bluetooth is not enabled at device level. It can occur when starting a scan session or while scanning, in the event that the device was disabled from elsewhere in the system.
             */
            BLUETOOTH_NOT_ENABLED,
            /**
             * A system error such as {@code SCAN_FAILED_*}.
             */
            OTHER
        }

        /**
         * Constants that represent possible events reported by the scan session.
         */
        public enum Event {
            /**
             * A charging point has been discovered.
             */
            APPEARED,
            /**
             * A charging point was previously discovered and still exists in the area. Can be received only if the charging point was previously reported as {@link #APPEARED}.
             */
            UPDATED,
            /**
             * A charging point is no longer being detected, for example due to being updated and no longer matching the status filters.
             */
            DISAPPEARED
        }

        /**
         * Called once the device starts scanning.
         */
        void onScanStarted();

        /**
         * Called once the device stops scanning.
         */
        void onScanStopped();

        /**
         * Called to report a scan error.
         *
         * @param errorCode The error code.
         * @param exception The error.
         */
        void onScanError(Error errorCode, Exception exception);

        /**
         * Called when a charging point appears, is updated or is no longer available.
         *
         * @param chargingPoint The charging point.
         * @param event         The event.
         */
        void onChargingPoint(BLEChargingPoint chargingPoint, Event event);
    }

    /**
     * Starts charging a charging point.
     *
     * <p>This method will trigger a number of operations and report their progress via the given
     * {@link StartChargeCallback}.
     *
     * <p>The library will establish a Bluetooth connection to send the request to the charging
     * point. The connection will automatically be closed once the request is sent.
     *
     * <p>After being notified via {@link StartChargeCallback#onRequestSent()}, the library will
     * watch the charging point until it transitions to {@link BLEChargingUnit.Status#WAITING_FOR_PLUG},
     * a timeout of 1 minute is reached or a fault occurs.
     *
     * <p>{@link BLEChargingUnit.Status#WAITING_FOR_PLUG} indicates that the request has been
     * processed by the charging point and that the user must now plug the vehicle in. When this is
     * detected, the library will keep watching the charging point until it transitions to the
     * {@link BLEChargingUnit.Status#CHARGE} status, a timeout of 3 minutes is reached or a fault
     * occurs.
     *
     * <p>In order to use this method, the user should have granted proper Bluetooth and location
     * permissions.
     *
     * @param context       The context.
     * @param chargingPoint The charging point.
     * @param chargeCardUid The charge card uid.
     * @param callback      The callback.
     * @see #startScan(Context, BLEChargingPoint.Status[], ScanCallback)
     * @see #stopScan(Context, ScanCallback)
     */
    public static void startCharge(Context context, BLEChargingPoint chargingPoint, String chargeCardUid, StartChargeCallback callback) {
        // Only the context is checked. The card uid must be non-null because it is encoded before
        // any Bluetooth work, and the callback must be non-null because every outcome is reported
        // through it.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Check if the device supports the library
        if (!isSupported(context)) {
            // Each precondition failure returns before any connection is opened, so no request
            // reaches the charging point.
            ThreadUtils.runOnUiThread(() -> callback.onError(StartChargeCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
            return;
        }

        // Check if the user has granted all the required permissions
        String[] permissions = getMissingPermissions(context);
        if (permissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onError(StartChargeCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(permissions))));
            return;
        }

        // Check if Bluetooth is enabled
        if (!isBluetoothEnabled(context)) {
            ThreadUtils.runOnUiThread(() -> callback.onError(StartChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
            return;
        }

        // Start writing the value to the charging point
        new CPWriter(chargingPoint, CPWriter.Field.CHARGE, chargeCardUid.getBytes(StandardCharsets.UTF_8)) {
            // The request above writes the card uid as UTF-8 bytes to the CHARGE field, so "AB12"
            // becomes 4 bytes. stopCharge writes the same field with the same encoding; the two
            // differ only in which statuses they wait for afterwards.
            @Override
            void onError(Exception exception) {
                ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.OTHER, exception));
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            void onSuccess() {
                // Request was sent, now wait up to 1 minute for WAITING_FOR_PLUG
                ThreadUtils.postOnUiThread(callback::onRequestSent);
                // 60000 ms is the 1-minute limit. The watcher ends on WAITING_FOR_PLUG or FAULT,
                // and the next stage starts only after WAITING_FOR_PLUG.
                new CPLowStatusWatcher(chargingPoint, 60000L, BLEChargingUnit.Status.WAITING_FOR_PLUG, BLEChargingUnit.Status.FAULT) {
                    @Override
                    void onBluetoothDisabled(Context context) {
                        ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
                    }

                    @Override
                    void onTimeout(Context context) {
                        ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.TIMEOUT, new Exception("timeout")));
                    }

                    @Override
                    void onError(Context context, int code) {
                        ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("scan error, code: " + code)));
                    }

                    @Override
                    void onLowStatusChanged(Context context, BLEChargingUnit.Status status) {
                        // The watcher reports only WAITING_FOR_PLUG or FAULT, so every other
                        // status here is handled as a fault.
                        if (status == BLEChargingUnit.Status.WAITING_FOR_PLUG) {
                            // Succeeded, now we can only wait 3 minutes for CHARGE
                            ThreadUtils.postOnUiThread(callback::onWaitingForPlug);
                            // 180000 ms is 3 minutes, counted from the moment WAITING_FOR_PLUG is
                            // seen. From the request being sent, the worst case is therefore 1 + 3
                            // = 4 minutes before TIMEOUT.
                            new CPLowStatusWatcher(chargingPoint, 180000L, BLEChargingUnit.Status.CHARGE, BLEChargingUnit.Status.FAULT) {
                                @Override
                                void onBluetoothDisabled(Context context) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
                                }

                                @Override
                                void onTimeout(Context context) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.TIMEOUT, new Exception("timeout")));
                                }

                                @Override
                                void onError(Context context, int code) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("scan error, code: " + code)));
                                }

                                @Override
                                void onLowStatusChanged(Context context, BLEChargingUnit.Status status) {
                                    // Only CHARGE counts as success. FAULT, the other status this
                                    // watcher ends on, becomes an OTHER error.
                                    if (status == BLEChargingUnit.Status.CHARGE) {
                                        // Succeeded, so notify of success
                                        ThreadUtils.postOnUiThread(callback::onChargeStarted);
                                    } else {
                                        // Failed
                                        ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("charging point fault")));
                                    }
                                }
                            }.start(context);
                        } else {
                            // Failed
                            ThreadUtils.postOnUiThread(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("charging point fault")));
                        }
                    }
                }.start(context);
            }
        }.start(context);
    }

    /**
     * Callback used for receiving events relative to a start charge session.
     */
    public interface StartChargeCallback {
        /**
         * Constants that represent possible errors that can occur during a start charge session.
         */
        public enum Error {
            /**
             * The device does not support the necessary Bluetooth features required in order to send the request.
             */
            DEVICE_NOT_SUPPORTED,
            /**
             * The user did not grant the required Bluetooth and location permissions.
             */
            MISSING_PERMISSIONS,
            /**
             * Bluetooth is not enabled at device level.
             */
            BLUETOOTH_NOT_ENABLED,
            /**
             * The charging process could not be confirmed after the request has been sent.
             */
            TIMEOUT,
            /**
             * Any other error, such as a failed request, a scan error or a charging point fault.
             */
            OTHER
        }

        /**
         * Called after the request has been sent to the charging point.
         */
        void onRequestSent();

        /**
         * Called when the charging point has finished processing the request and is now waiting
         * for the user to plug the cord.
         */
        void onWaitingForPlug();

        /**
         * Called once the charging process begins.
         */
        void onChargeStarted();

        /**
         * Called to report an error.
         *
         * @param errorCode The error code.
         * @param exception The error.
         */
        void onError(Error errorCode, Exception exception);
    }

    /**
     * Stops charging a charging point.
     *
     * <p>This method will trigger a number of operations and report their progress via the given
     * {@link StopChargeCallback}.
     *
     * <p>The library will establish a Bluetooth connection to send the request to the charging
     * point. The connection will automatically be closed once the request is sent.
     *
     * <p>After being notified via {@link StopChargeCallback#onRequestSent()}, the library will
     * watch the charging point until it transitions to {@link BLEChargingUnit.Status#WAITING_FOR_UNPLUG},
     * a timeout of 1 minute is reached or a fault occurs.
     *
     * <p>{@link BLEChargingUnit.Status#WAITING_FOR_UNPLUG} indicates that the request has been
     * processed by the charging point and that the user must now unplug the cord from the vehicle.
     * When this is detected, the library will keep watching the charging point until it transitions
     * to the {@link BLEChargingUnit.Status#BUSY}, {@link BLEChargingUnit.Status#IDLE} or
     * {@link BLEChargingUnit.Status#BOOKING} status, a timeout of 3 minutes is reached or a fault
     * occurs.
     *
     * @param context       The context.
     * @param chargingPoint The charging point.
     * @param chargeCardUid The charge card uid.
     * @param callback      The callback.
     * @see #startScan(Context, BLEChargingPoint.Status[], ScanCallback)
     * @see #stopScan(Context, ScanCallback)
     */
    public static void stopCharge(Context context, BLEChargingPoint chargingPoint, String chargeCardUid, StopChargeCallback callback) {
        // As in startCharge, only the context is checked. A null card uid or callback fails after
        // the precondition checks.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Check if the device supports the library
        if (!isSupported(context)) {
            ThreadUtils.runOnUiThread(() -> callback.onError(StopChargeCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
            return;
        }

        // Check if the user has granted all the required permissions
        String[] permissions = getMissingPermissions(context);
        if (permissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onError(StopChargeCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(permissions))));
            return;
        }

        // Check if Bluetooth is enabled
        if (!isBluetoothEnabled(context)) {
            ThreadUtils.runOnUiThread(() -> callback.onError(StopChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
            return;
        }

        // Start writing the value to the charging point
        new CPWriter(chargingPoint, CPWriter.Field.CHARGE, chargeCardUid.getBytes(StandardCharsets.UTF_8)) {
            // The write above targets the CHARGE field, the same field and encoding startCharge
            // uses. Only the statuses waited for afterwards make this a stop.
            @Override
            void onError(Exception exception) {
                ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.OTHER, exception));
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            void onSuccess() {
                // Request was sent, now wait up to 1 minute for WAITING_FOR_UNPLUG
                ThreadUtils.postOnUiThread(callback::onRequestSent);
                // 60000 ms is 1 minute, waiting for WAITING_FOR_UNPLUG or FAULT.
                new CPLowStatusWatcher(chargingPoint, 60000L, BLEChargingUnit.Status.WAITING_FOR_UNPLUG, BLEChargingUnit.Status.FAULT) {
                    @Override
                    void onBluetoothDisabled(Context context) {
                        ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
                    }

                    @Override
                    void onTimeout(Context context) {
                        ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.TIMEOUT, new Exception("timeout")));
                    }

                    @Override
                    void onError(Context context, int code) {
                        ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.OTHER, new Exception("scan error, code: " + code)));
                    }

                    @Override
                    void onLowStatusChanged(Context context, BLEChargingUnit.Status status) {
                        // Any status other than WAITING_FOR_UNPLUG, which can only be FAULT, ends
                        // the session as an error.
                        if (status == BLEChargingUnit.Status.WAITING_FOR_UNPLUG) {
                            // Succeeded, now we can only wait 3 minutes for BUSY, IDLE or BOOKING
                            ThreadUtils.postOnUiThread(callback::onWaitingForUnplug);
                            // 180000 ms is 3 minutes from WAITING_FOR_UNPLUG. Any of BUSY, IDLE or
                            // BOOKING ends the session as stopped.
                            new CPLowStatusWatcher(chargingPoint, 180000L, BLEChargingUnit.Status.BUSY, BLEChargingUnit.Status.IDLE, BLEChargingUnit.Status.BOOKING, BLEChargingUnit.Status.FAULT) {
                                @Override
                                void onBluetoothDisabled(Context context) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
                                }

                                @Override
                                void onTimeout(Context context) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.TIMEOUT, new Exception("timeout")));
                                }

                                @Override
                                void onError(Context context, int code) {
                                    ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.OTHER, new Exception("scan error, code: " + code)));
                                }

                                @Override
                                void onLowStatusChanged(Context context, BLEChargingUnit.Status status) {
                                    // The test is inverted relative to startCharge: FAULT is the
                                    // only failure, and each of the three non-fault statuses is
                                    // success.
                                    if (status == BLEChargingUnit.Status.FAULT) {
                                        // Failed
                                        ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.OTHER, new Exception("charging point fault")));
                                    } else {
                                        // Succeeded, so notify of success
                                        ThreadUtils.postOnUiThread(callback::onChargeStopped);
                                    }
                                }
                            }.start(context);
                        } else {
                            // Failed
                            ThreadUtils.postOnUiThread(() -> callback.onError(StopChargeCallback.Error.OTHER, new Exception("charging point fault")));
                        }
                    }
                }.start(context);
            }
        }.start(context);
    }

    /**
     * Callback used for receiving events relative to a stop charge session.
     */
    public interface StopChargeCallback {
        /**
         * Constants that represent possible errors that can occur during a stop charge session.
         */
        public enum Error {
            /**
             * The device does not support the necessary Bluetooth features required in order to send the request.
             */
            DEVICE_NOT_SUPPORTED,
            /**
             * The user did not grant the required Bluetooth and location permissions.
             */
            MISSING_PERMISSIONS,
            /**
             * Bluetooth is not enabled at device level.
             */
            BLUETOOTH_NOT_ENABLED,
            /**
             * The end of the charging process could not be confirmed after the request has been sent.
             */
            TIMEOUT,
            /**
             * Any other error, such as a failed request, a scan error or a charging point fault.
             */
            OTHER
        }

        /**
         * Called after the request has been sent to the charging point.
         */
        void onRequestSent();

        /**
         * Called when the charging point has finished processing the request and is now waiting
         * for the user to unplug the cord.
         */
        void onWaitingForUnplug();

        /**
         * Called once the charging process has finished.
         */
        void onChargeStopped();

        /**
         * Called to report an error.
         *
         * @param errorCode The error code.
         * @param exception The error.
         */
        void onError(Error errorCode, Exception exception);
    }

    /**
     * Sends an identify request to a charging point.
     *
     * <p>The library will establish a Bluetooth connection to send the request to the charging
     * point. The connection will automatically be closed once the request is sent.
     *
     * <p>In order to use this method, the user should have granted proper Bluetooth and location
     * permissions.
     *
     * @param context       The context.
     * @param chargingPoint The charging point.
     * @param chargeCardUid The charge card uid.
     * @param callback      The callback.
     * @see #startScan(Context, BLEChargingPoint.Status[], ScanCallback)
     * @see #stopScan(Context, ScanCallback)
     */
    public static void identifyChargingPoint(Context context, BLEChargingPoint chargingPoint, String chargeCardUid, IdentifyChargingPointCallback callback) {
        // Only the context is checked. The card uid and callback are used without null checks.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Check if the device supports the library
        if (!isSupported(context)) {
            ThreadUtils.runOnUiThread(() -> callback.onError(IdentifyChargingPointCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
            return;
        }

        // Check if the user has granted all the required permissions
        String[] permissions = getMissingPermissions(context);
        if (permissions.length > 0) {
            ThreadUtils.runOnUiThread(() -> callback.onError(IdentifyChargingPointCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(permissions))));
            return;
        }

        // Check if Bluetooth is enabled
        if (!isBluetoothEnabled(context)) {
            ThreadUtils.runOnUiThread(() -> callback.onError(IdentifyChargingPointCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
            return;
        }

        // Start writing the value to the charging point
        new CPWriter(chargingPoint, CPWriter.Field.NOTIFY, chargeCardUid.getBytes(StandardCharsets.UTF_8)) {
            // The write above goes to the NOTIFY field, and no status watcher follows. The result
            // depends only on the write itself.
            @Override
            void onError(Exception exception) {
                ThreadUtils.postOnUiThread(() -> callback.onError(IdentifyChargingPointCallback.Error.OTHER, exception));
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            void onSuccess() {
                // Success means only that the charging point acknowledged the write. No further
                // events follow for an identify request.
                ThreadUtils.postOnUiThread(callback::onRequestSent);
            }
        }.start(context);
    }

    /**
     * Callback used for receiving events relative to an identify request.
     */
    public interface IdentifyChargingPointCallback {
        /**
         * Constants that represent possible errors that can occur when sending an identify request.
         */
        public enum Error {
            /**
             * The device does not support the necessary Bluetooth features required in order to send the request.
             */
            DEVICE_NOT_SUPPORTED,
            /**
             * The user did not grant the required Bluetooth and location permissions.
             */
            MISSING_PERMISSIONS,
            /**
             * Bluetooth is not enabled at device level.
             */
            BLUETOOTH_NOT_ENABLED,
            /**
             * A system error occurred while sending the request.
             */
            OTHER
        }

        /**
         * Called after the request has been sent to the charging point.
         */
        void onRequestSent();

        /**
         * Called to report an error.
         *
         * @param errorCode The error code.
         * @param exception The error.
         */
        void onError(Error errorCode, Exception exception);
    }
}
