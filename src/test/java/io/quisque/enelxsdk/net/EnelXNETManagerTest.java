/*
 * Robolectric tests that run the NET manager's jobs over real HTTP against a local QapiServer
 * loaded from a stations CSV, recording each callback as a string in mEvents. The answers come in
 * on HTTP threads, so runUntil alternates short real sleeps with one second of main-looper time
 * until the expected events appear. ownServer starts a small HttpServer of the test's own and
 * points the base URL at it for statuses QapiServer is not driven to give. The last two tests call
 * JSONCall through GetChargeCall with a Recorder callback to check its network error and cancel
 * paths.
 */
package io.quisque.enelxsdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import io.quisque.enelxsdk.httpclient.Callback;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qapi.QapiServer;

/**
 * Each job of EnelXNETManager as an app calls it, against the QAPI stand-in, then the rules that
 * the charge polls and JSONCall rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EnelXNETManagerTest {

    /**
     * Passed as the access token to every job.
     */
    private static final String TOKEN = "token";

    /**
     * Written both by callbacks on the main looper and by JSONCall's request threads, which call
     * onNetworkError and onCancel directly, while the test thread reads it.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final List<EnelXNETManager.ScanCallback> mScans = new CopyOnWriteArrayList<>();
    private Application mContext;
    private QapiServer mServer;
    private HttpServer mOwnServer;

    /**
     * Port 0 lets the system pick a free port. Base URL and app id are static settings that every
     * later manager call uses, until ownServer replaces the URL.
     */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(mContext).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        mServer = new QapiServer(0, Paths.get("stubs/qapi-server/stations.csv"));
        EnelXNETManager.setQAPIBaseUrl("http://127.0.0.1:" + mServer.getPort());
        EnelXNETManager.setQAPIAppId("test-app");
    }

    @After
    public void tearDown() {
        for (EnelXNETManager.ScanCallback scan : mScans) {
            EnelXNETManager.stopScan(mContext, scan);
        }
        // Lets the stopped scans deliver their last callbacks before the servers go down.
        shadowOf(Looper.getMainLooper()).idle();
        mServer.stop();
        // Only set by tests that called ownServer.
        if (mOwnServer != null) {
            mOwnServer.stop(0);
        }
    }

    @Test
    public void scanReportsMatchingPointsAndFollowsTheirStatus() throws Exception {
        // A charge already runs on one point of the Termini station
        EnelXNETManager.startCharge(mContext, "IT*QSQ*E2012", TOKEN, "card", startCallback());
        // The charge on E2012 makes that point busy, so the AVAILABLE scan below must leave it
        // out.
        runUntil(() -> mEvents.contains("chargeStarted 1"));
        mEvents.clear();

        EnelXNETManager.ScanCallback scan = scan(NETChargingPoint.Status.AVAILABLE);
        simulateLocation(41.8905, 12.4925); // the Colosseo
        // Three points plus scanStarted, in the order the answer lists them.
        runUntil(() -> mEvents.size() >= 4);
        assertEquals(List.of("scanStarted", "APPEARED IT*QSQ*E2001", "APPEARED IT*QSQ*E2002",
                "APPEARED IT*QSQ*E2011"), mEvents);

        mEvents.clear();
        // E2001 is no longer available at the next refresh, so it disappears while E2002, still in
        // the answer, is reported as UPDATED.
        EnelXNETManager.startCharge(mContext, "IT*QSQ*E2001", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.contains("DISAPPEARED IT*QSQ*E2001"));
        assertTrue(mEvents.contains("UPDATED IT*QSQ*E2002"));

        // Moving to Torino, the points of Roma are gone from the answer
        simulateLocation(45.0628, 7.6790);
        runUntil(() -> mEvents.contains("DISAPPEARED IT*QSQ*E2011") && mEvents.contains("APPEARED IT*QSQ*E3001"));

        EnelXNETManager.stopScan(mContext, scan);
        runUntil(() -> mEvents.contains("scanStopped"));
    }

    @Test
    public void scanReportsDisabledLocationServices() throws Exception {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        scan();
        // Only the error arrives: both providers are disabled, so CPScanner reports it and never
        // registers a scan.
        runUntil(() -> mEvents.contains("scanError LOCATION_SERVICES_DISABLED"));
        assertEquals(1, mEvents.size());
    }

    @Test
    public void scanReportsMissingPermissions() throws Exception {
        shadowOf(mContext).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scan();
        // Asserted without running the looper, so the missing permission is reported during
        // startScan itself.
        assertEquals(List.of("scanError MISSING_PERMISSIONS"), mEvents);
    }

    @Test
    public void startChargeReportsTheServersChargeId() throws Exception {
        EnelXNETManager.startCharge(mContext, "IT*QSQ*E1001", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.contains("chargeStarted 1"));
        // The fresh server numbers this first charge 1.
        assertEquals(List.of("requestSent", "chargeStarted 1"), mEvents);
    }

    @Test
    public void startChargeMapsTheServersErrors() throws Exception {
        // An empty card gives CHARGE_CARD_NOT_FOUND and an unknown evseId gives OTHER; both run at
        // once, so only membership is checked, not order.
        EnelXNETManager.startCharge(mContext, "IT*QSQ*E1001", TOKEN, "", startCallback());
        EnelXNETManager.startCharge(mContext, "IT*QSQ*E9999", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.size() == 2);
        assertTrue(mEvents.contains("startError CHARGE_CARD_NOT_FOUND"));
        assertTrue(mEvents.contains("startError OTHER"));
    }

    @Test
    public void stopChargeReportsTheCompletedCharge() throws Exception {
        EnelXNETManager.startCharge(mContext, "IT*QSQ*E1001", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.contains("chargeStarted 1"));
        mEvents.clear();

        EnelXNETManager.stopCharge(mContext, TOKEN, "1", new EnelXNETManager.StopChargeCallback() {
            @Override public void onRequestSent() { mEvents.add("requestSent"); }
            @Override public void onChargeStopped(NETChargeInfo charge) {
                assertNotNull(charge.getEnergyData());
                mEvents.add("chargeStopped " + charge.getId() + " " + charge.getStatus());
            }
            @Override public void onError(Error error, Exception cause) { mEvents.add("stopError " + error); }
        });
        runUntil(() -> mEvents.size() == 2);
        // The stop reports the charge with energy data and COMPLETED status.
        assertEquals(List.of("requestSent", "chargeStopped 1 COMPLETED"), mEvents);
    }

    @Test
    public void loadChargeFindsAChargeOrReportsItMissing() throws Exception {
        EnelXNETManager.startCharge(mContext, "IT*QSQ*E1001", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.contains("chargeStarted 1"));
        mEvents.clear();

        loadCharge("1");
        loadCharge("999");
        runUntil(() -> mEvents.size() == 2);
        assertTrue(mEvents.contains("loaded 1 ACTIVE"));
        assertTrue(mEvents.contains("loadError CHARGE_NOT_FOUND"));

        // A status it doesn't know is an invalid answer
        ownServer(200, "{\"id\":\"7\",\"status\":\"SUSPENDED\"}");
        mEvents.clear();
        loadCharge("7");
        runUntil(() -> mEvents.size() == 1);
        assertEquals(List.of("loadError OTHER"), mEvents);
        mOwnServer.stop(0);

        // A known one reads the same in any locale
        ownServer(200, "{\"id\":\"7\",\"status\":\"active\",\"energyData\":{\"elapsedTime\":5,"
                + "\"consumedEnergy\":\"1.2\",\"sessionStatus\":\"inactive\"}}");
        mEvents.clear();
        Locale locale = Locale.getDefault();
        // Turkish upper-cases 'i' to a dotted capital I, so a locale-sensitive upper-casing of
        // "active" would miss ACTIVE; the same result as under the default locale shows the status
        // is read independently of locale.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            loadCharge("7");
            runUntil(() -> mEvents.size() == 1);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(List.of("loaded 7 ACTIVE"), mEvents);
    }

    /**
     * With both settings null, loadCharge throws before any request is made.
     */
    @Test(expected = IllegalStateException.class)
    public void jobsNeedTheQAPISettings() {
        EnelXNETManager.setQAPIBaseUrl(null);
        EnelXNETManager.setQAPIAppId(null);
        loadCharge("1");
    }

    @Test
    public void startChargeTimesOutWhileTheChargeStaysPending() throws Exception {
        // Every poll answers PENDING, so only the timeout can end the charge.
        AtomicInteger polls = ownServer(200, "{\"id\":\"7\",\"status\":\"PENDING\"}");
        long start = SystemClock.elapsedRealtime();
        EnelXNETManager.startCharge(mContext, "E", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.contains("startError TIMEOUT"));
        // Robolectric's SystemClock follows the looper clock that runUntil moves, so this measures
        // looper time, about 120 steps of one second.
        assertTrue(SystemClock.elapsedRealtime() - start >= 2 * 60 * 1000);
        assertTrue(polls.get() > 5);
    }

    @Test
    public void startChargeEndsAfterFiveFailedPollsInARow() throws Exception {
        // Status 0 makes ownServer drop each poll's connection, so every poll fails at the network
        // level.
        ownServer(0, null);
        long start = SystemClock.elapsedRealtime();
        EnelXNETManager.startCharge(mContext, "E", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.contains("startError OTHER"));
        // Ended by the failures, before the two-minute timeout
        assertTrue(SystemClock.elapsedRealtime() - start < 2 * 60 * 1000);
    }

    @Test
    public void startChargeEndsAtOnceOnAFinalFailure() throws Exception {
        // A 500 with an empty body is final: the charge ends after exactly one poll.
        AtomicInteger polls = ownServer(500, "");
        EnelXNETManager.startCharge(mContext, "E", TOKEN, "card", startCallback());
        runUntil(() -> mEvents.contains("startError OTHER"));
        assertEquals(1, polls.get());
    }

    @Test
    public void jsonCallHandsNetworkErrorsToTheCallbackFirst() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String baseUrl = "http://127.0.0.1:" + closedPort;
        new GetChargeCall(baseUrl, "app", TOKEN, "1").execute(mContext, new Recorder(true, false));
        new GetChargeCall(baseUrl, "app", TOKEN, "1").execute(mContext, new Recorder(false, false));
        // The Recorder that handles network errors records only networkError; the other also
        // reaches onError, which shows as failure CALL_ERROR, so three events in all.
        runUntil(() -> mEvents.size() == 3);
        assertEquals(2, mEvents.stream().filter("networkError"::equals).count());
        assertTrue(mEvents.contains("failure CALL_ERROR"));
    }

    @Test
    public void jsonCallDeliversOnlyTheCancellation() throws Exception {
        // A server that takes the connections and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            String baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            Recorder handled = new Recorder(false, true);
            Recorder unhandled = new Recorder(false, false);
            new GetChargeCall(baseUrl, "app", TOKEN, "1").execute(mContext, handled);
            new GetChargeCall(baseUrl, "app", TOKEN, "1").execute(mContext, unhandled);
            // Both connections are accepted before cancelling, so each cancel disconnects an open
            // request blocked on its answer. The sockets stay open until the events arrive, so the
            // failure comes from the cancel, not the server closing.
            try (Socket first = silent.accept(); Socket second = silent.accept()) {
                handled.cancel();
                unhandled.cancel();
                runUntil(() -> mEvents.size() == 3);
            }
            // Each call reports cancel and never networkError; only the Recorder that leaves the
            // cancel unhandled also gets failure CALL_ERROR.
            assertEquals(2, mEvents.stream().filter("cancel"::equals).count());
            assertTrue(mEvents.contains("failure CALL_ERROR"));
        }
    }

    /**
     * Its two flags are what onNetworkError and onCancel return; JSONCall calls onError only when
     * the matching one returns false.
     */
    private class Recorder extends Callback<NETChargeInfo, QAPIException> {
        private final boolean mHandlesNetworkErrors;
        private final boolean mHandlesCancel;

        Recorder(boolean handlesNetworkErrors, boolean handlesCancel) {
            mHandlesNetworkErrors = handlesNetworkErrors;
            mHandlesCancel = handlesCancel;
        }

        void cancel() {
            // mCallController is set by JSONCall.execute, so this works only after the call was
            // executed.
            mCallController.cancel();
        }

        @Override public void onResponse(NETChargeInfo response) { mEvents.add("response"); }
        @Override public void onFailure(QAPIException failure) { mEvents.add("failure " + failure.getErrorCode()); }
        @Override public boolean onNetworkError() {
            mEvents.add("networkError");
            return mHandlesNetworkErrors;
        }
        @Override public boolean onCancel() {
            mEvents.add("cancel");
            return mHandlesCancel;
        }
    }

    /**
     * A QAPI of the test's own: it accepts every start, and answers each charge poll with the given
     * status and body, or drops the connection when the status is 0. Returns the poll count.
     */
    private AtomicInteger ownServer(int pollStatus, String pollBody) throws Exception {
        AtomicInteger polls = new AtomicInteger();
        mOwnServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mOwnServer.createContext("/", exchange -> {
            // Every non-GET request, such as a start, gets this body with status 200.
            byte[] body = "{\"chargeId\":\"7\"}".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("GET")) {
                // Only GET requests are counted as polls.
                polls.incrementAndGet();
                if (pollStatus == 0) {
                    exchange.close();
                    return;
                }
                body = pollBody.getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer there is no body, so a poll set to 500 with "" sends
            // the status alone.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? pollStatus : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mOwnServer.start();
        // Later calls go to this server; mServer keeps running until tearDown.
        EnelXNETManager.setQAPIBaseUrl("http://127.0.0.1:" + mOwnServer.getAddress().getPort());
        return polls;
    }

    private EnelXNETManager.ScanCallback scan(NETChargingPoint.Status... filters) {
        EnelXNETManager.ScanCallback callback = new EnelXNETManager.ScanCallback() {
            @Override public void onScanStarted() { mEvents.add("scanStarted"); }
            @Override public void onScanStopped() { mEvents.add("scanStopped"); }
            @Override public void onScanError(Error error, Exception cause) { mEvents.add("scanError " + error); }
            @Override public void onChargingPoint(NETChargingPoint cp, Event event) { mEvents.add(event + " " + cp.getEvseId()); }
        };
        mScans.add(callback);
        EnelXNETManager.startScan(mContext, filters, 2, callback);
        return callback;
    }

    private void simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Set to now so the fix is newer than any before it and CPScanner keeps it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private EnelXNETManager.StartChargeCallback startCallback() {
        return new EnelXNETManager.StartChargeCallback() {
            @Override public void onRequestSent() { mEvents.add("requestSent"); }
            @Override public void onChargeStarted(String chargeId) { mEvents.add("chargeStarted " + chargeId); }
            @Override public void onError(Error error, Exception cause) { mEvents.add("startError " + error); }
        };
    }

    private void loadCharge(String chargeId) {
        EnelXNETManager.loadCharge(mContext, TOKEN, chargeId, new EnelXNETManager.LoadChargeCallback() {
            @Override public void onSuccess(NETChargeInfo charge) { mEvents.add("loaded " + charge.getId() + " " + charge.getStatus()); }
            @Override public void onError(Error error, Exception cause) { mEvents.add("loadError " + error); }
        });
    }

    /**
     * Runs the main looper, moving its clock on by a second at a time, while the HTTP threads
     * answer, until done holds.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 steps, so up to 1000 seconds of looper time; the 10 ms sleep gives the HTTP
        // threads real time to answer.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // mEvents is the failure message, so a timeout shows what did arrive.
        assertTrue(mEvents.toString(), done.getAsBoolean());
    }
}
