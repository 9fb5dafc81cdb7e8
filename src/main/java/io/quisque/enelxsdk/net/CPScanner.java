/*
 * Keeps one Scan per client callback in a static map: start checks the GPS and network providers,
 * registers the Scan as a location listener on the main looper and feeds it each provider's last
 * known fix, and stop removes it again. The first fix starts a repeating refresh through
 * ThreadUtils. Each refresh sends a ChargingPointsCall for the current location; its answer is
 * posted to the UI thread and diffed against the previous answer into added, updated and removed
 * events. A failed refresh is only logged, so the next answer is diffed against the last one that
 * succeeded.
 */
package io.quisque.enelxsdk.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import io.quisque.enelxsdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// "Charging Point Scanner" class: the QAPI's charging points around the device's location

/**
 * Follows the device's location and asks the QAPI for the charging points around its newest
 * value every REFRESH_INTERVAL. Each answer is compared by evseId with the previous one. Every
 * client callback runs on the UI thread.
 */
final class CPScanner {
    private static final String LOG_TAG = "QEnelX.NET.Scanner";
    /**
     * Serves both as the period of the refresh loop and as the minimum time between location
     * updates asked of each provider.
     */
    private static final long REFRESH_INTERVAL = 30000; // ms
    /**
     * Only these two providers count; any other provider the device has is ignored.
     */
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private CPScanner() {}

    abstract static class Callback {
        abstract void onLocationServicesNotAvailable(Context context);
        abstract void onLocationServicesDisabled(Context context);
        abstract void onStarted(Context context);
        abstract void onStopped(Context context);

        abstract void onAdded(Context context, NETChargingPoint cp);
        abstract void onUpdated(Context context, NETChargingPoint cp);
        abstract void onRemoved(Context context, NETChargingPoint cp);
    }

    /**
     * Keyed by the callback object itself, so a second start with the same callback finds its Scan
     * and returns, and stop finds the Scan to tear down.
     */
    private static final Map<Callback, Scan> sScans = new HashMap<>();

    /**
     * A callback already scanning is ignored. Without a GPS or network provider, or with all of
     * them disabled, the callback gets the matching error and nothing more.
     */
    @SuppressLint("MissingPermission")
    static void start(Context context, String baseUrl, String appId, int maxDistance, Callback callback) {
        if (sScans.containsKey(callback))
            return;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> allProviders = locationManager.getAllProviders();
        List<String> enabledProviders = new ArrayList<>();
        // True once either provider exists, even if disabled. For example, GPS present but off and
        // no network provider gives available true with an empty enabled list, so the disabled
        // error is reported.
        boolean available = false;

        for (String provider : PROVIDERS) {
            if (allProviders.contains(provider)) {
                available = true;

                if (locationManager.isProviderEnabled(provider))
                    enabledProviders.add(provider);
            }
        }

        if (!available) {
            ThreadUtils.postOnUiThread(() -> callback.onLocationServicesNotAvailable(context));
            return;
        }

        if (enabledProviders.isEmpty()) {
            ThreadUtils.postOnUiThread(() -> callback.onLocationServicesDisabled(context));
            return;
        }

        // The Scan is stored before any update is requested, so a stop call that follows start
        // always finds it.
        Scan scan = new Scan(context, baseUrl, appId, maxDistance, callback, locationManager);
        sScans.put(callback, scan);
        ThreadUtils.postOnUiThread(() -> callback.onStarted(context));

        for (String provider : enabledProviders) {
            locationManager.requestLocationUpdates(provider, REFRESH_INTERVAL, 0, scan, Looper.getMainLooper());
            // Feeding the last known fix lets the first refresh start without waiting for a new
            // fix; with both providers enabled the later fix wins by time in onLocationChanged.
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);

            if (lastKnownLocation != null)
                scan.onLocationChanged(lastKnownLocation);
        }
    }

    static void stop(Context context, Callback callback) {
        Scan scan = sScans.remove(callback);

        if (scan != null)
            scan.stop();
    }

    private static class Scan implements LocationListener {
        private final Context mContext;
        private final String mBaseUrl;
        private final String mAppId;
        private final int mMaxDistance;
        private final Callback mCallback;
        private final LocationManager mLocationManager;
        /**
         * Kept in a field so that cancelLoop receives the same object that startLoop got; each
         * evaluation of this::refresh may create a new object.
         */
        private final Runnable mRefresh = this::refresh;

        private Location mLocation;
        /**
         * Insertion order follows the latest answer, so the removals reported after a refresh come
         * in the order those points were last received.
         */
        private Map<String, NETChargingPoint> mChargingPoints = new LinkedHashMap<>();
        private boolean mStopped = false;

        Scan(Context context, String baseUrl, String appId, int maxDistance, Callback callback, LocationManager locationManager) {
            mContext = context;
            mBaseUrl = baseUrl;
            mAppId = appId;
            mMaxDistance = maxDistance;
            mCallback = callback;
            mLocationManager = locationManager;
        }

        /**
         * Keeps the newest location; the first one starts the refresh.
         */
        @Override
        public void onLocationChanged(Location location) {
            boolean first = mLocation == null;

            // An older fix from the other provider is dropped: with a GPS fix at time 1000 already
            // held, a network fix at 900 leaves mLocation unchanged, while one at 1200 replaces
            // it.
            if (first || location.getTime() >= mLocation.getTime())
                mLocation = location;

            // Runs only on the first fix, so the loop starts once, with a zero delay for an
            // immediate query, and then repeats every REFRESH_INTERVAL.
            if (first)
                ThreadUtils.startLoop(mRefresh, 0, REFRESH_INTERVAL);
        }

        // Abstract before API 30, so they stay for older devices
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}

        private void refresh() {
            // The location is read when each refresh runs, so after the device moves the next
            // query uses the newest fix.
            new ChargingPointsCall(mBaseUrl, mAppId, mLocation.getLatitude(), mLocation.getLongitude(), mMaxDistance)
                    .execute(mContext, new io.quisque.enelxsdk.httpclient.Callback<NETChargingPoint[], QAPIException>() {
                        @Override
                        public void onResponse(NETChargingPoint[] chargingPoints) {
                            ThreadUtils.postOnUiThread(() -> onChargingPoints(chargingPoints));
                        }

                        @Override
                        public void onFailure(QAPIException failure) {
                            // No client callback runs and mChargingPoints stays as it was.
                            Log.w(LOG_TAG, "Charging points refresh failed, the next one tries again", failure);
                        }
                    });
        }

        private void onChargingPoints(NETChargingPoint[] chargingPoints) {
            // An answer that arrives after stop is dropped
            if (mStopped)
                return;

            // Entries still in previous after the loop are the points missing from this answer.
            // For example, previous {A, B} and answer [B, C] give onUpdated for B, onAdded for C,
            // then onRemoved for A.
            Map<String, NETChargingPoint> previous = mChargingPoints;
            mChargingPoints = new LinkedHashMap<>();

            for (NETChargingPoint cp : chargingPoints) {
                mChargingPoints.put(cp.evseId, cp);

                if (previous.remove(cp.evseId) != null)
                    mCallback.onUpdated(mContext, cp);
                else
                    mCallback.onAdded(mContext, cp);
            }

            for (NETChargingPoint cp : previous.values())
                mCallback.onRemoved(mContext, cp);
        }

        void stop() {
            // Set before anything else so a refresh answer already posted to the UI thread is
            // dropped by onChargingPoints.
            mStopped = true;
            mLocationManager.removeUpdates(this);
            ThreadUtils.cancelLoop(mRefresh);
            ThreadUtils.postOnUiThread(() -> mCallback.onStopped(mContext));
        }
    }
}
