/*
 * Robolectric tests that call the BLE manager's static jobs and record every callback as a short
 * string in mEvents, then assert on the exact sequence. Units come from unit(), which gives each
 * one a fresh address and serial, and point() turns a unit's side into the BLEChargingPoint a scan
 * reports. Main-looper work runs only when idle() or idleFor is called, so each step is followed
 * by one of them before asserting. Scans started by scan() are remembered so tearDown can stop
 * them.
 */
package io.quisque.enelxsdk.ble;

import static io.quisque.enelxsdk.ble.BLEChargingPoint.Side.LEFT;
import static io.quisque.enelxsdk.ble.BLEChargingPoint.Side.RIGHT;
import static io.quisque.enelxsdk.ble.BLEChargingUnit.Status.CHARGE;
import static io.quisque.enelxsdk.ble.BLEChargingUnit.Status.FAULT;
import static io.quisque.enelxsdk.ble.BLEChargingUnit.Status.IDLE;
import static io.quisque.enelxsdk.ble.BLEChargingUnit.Status.WAITING_FOR_PLUG;
import static io.quisque.enelxsdk.ble.BLEChargingUnit.Status.WAITING_FOR_UNPLUG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of EnelXBLEManager as an app calls it, over Robolectric's Bluetooth with stand-in
 * charging units, then the rules its charge watches rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EnelXBLEManagerTest {

    /**
     * The charge card id; tests compare its UTF-8 bytes with what the unit received.
     */
    private static final String CARD = "CARD-42";
    /**
     * The scanners' statics outlive a test, so every unit gets an address and serial of its own.
     */
    private static int sLastUnit = 0;

    /**
     * Entries read like "APPEARED 001 LEFT" or "startError TIMEOUT", and assertions compare the
     * full list in order.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Every scan started through scan(), so tearDown stops it even when a test fails midway.
     */
    private final List<EnelXBLEManager.ScanCallback> mScans = new ArrayList<>();
    /**
     * Every point any scan reported; point() searches it by serial and side.
     */
    private final List<BLEChargingPoint> mPoints = new ArrayList<>();
    private Application mContext;

    /**
     * Bluetooth LE present, all three permissions granted and the adapter on, so every check
     * passes by default and a test turns off only what it covers.
     */
    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mContext).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The scans are stopped and the looper drained before the next test, since the scanners'
        // statics outlive this test.
        mScans.forEach(scan -> EnelXBLEManager.stopScan(mContext, scan));
        idle();
    }

    /**
     * Each check is asserted true in the setUp state, then false after flipping one setting.
     */
    @Test
    public void deviceChecksFollowTheDevice() {
        assertTrue(EnelXBLEManager.isSupported(mContext));
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(EnelXBLEManager.isSupported(mContext));

        assertEquals(0, EnelXBLEManager.getMissingPermissions(mContext).length);
        shadowOf(mContext).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        // Only the denied permission is returned, not the whole list.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, EnelXBLEManager.getMissingPermissions(mContext));

        assertTrue(EnelXBLEManager.isBluetoothEnabled(mContext));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(EnelXBLEManager.isBluetoothEnabled(mContext));
    }

    @Test
    public void scanReportsAvailablePointsAndFollowsThem() {
        // With the AVAILABLE filter the first unit reports only its idle LEFT side and the second
        // reports both sides, which gives the four expected events.
        ChargingUnitStandIn first = unit(IDLE, CHARGE);
        ChargingUnitStandIn second = unit(IDLE, IDLE);
        String a = first.mSerialNumberLastThreeDigits, b = second.mSerialNumberLastThreeDigits;
        EnelXBLEManager.ScanCallback scan = scan(BLEChargingPoint.Status.AVAILABLE);
        first.advertise();
        second.advertise();
        idle();
        assertEquals(List.of("scanStarted", "APPEARED " + a + " LEFT", "APPEARED " + b + " LEFT", "APPEARED " + b + " RIGHT"), mEvents);

        mEvents.clear();
        // Once the right side is charging it no longer matches the filter, so it is reported as
        // DISAPPEARED, while the left side, still idle, gets UPDATED.
        second.setStatus(RIGHT, CHARGE);
        idle();
        assertEquals(List.of("UPDATED " + b + " LEFT", "DISAPPEARED " + b + " RIGHT"), mEvents);

        // The first unit goes quiet, the second goes on advertising
        mEvents.clear();
        // Six seconds of looper time in which only the second unit advertises, once a second: the
        // silent unit is dropped and the one still heard is kept.
        for (int i = 0; i < 6; i++) {
            second.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(mEvents.contains("DISAPPEARED " + a + " LEFT"));
        assertFalse(mEvents.contains("DISAPPEARED " + b + " LEFT"));

        // A scan started anew hears each unit anew
        second.advertise();
        // The stop and the restart each get their own idle, so the new scan starts with nothing
        // left over from the old one.
        EnelXBLEManager.stopScan(mContext, scan);
        idle();
        scan(BLEChargingPoint.Status.AVAILABLE);
        idle();
        mEvents.clear();
        second.advertise();
        idle();
        // APPEARED rather than UPDATED shows the new scan keeps no memory of the stopped one; the
        // right side is still charging, so it stays filtered out.
        assertEquals(List.of("APPEARED " + b + " LEFT"), mEvents);
    }

    @Test
    public void scanNeedsBluetoothEnabled() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scan();
        // No idle runs before the assertion, so the error reaches the callback during startScan
        // itself, and no scanStarted precedes it.
        assertEquals(List.of("scanError BLUETOOTH_NOT_ENABLED"), mEvents);
    }

    @Test
    public void startChargeWritesTheCardAndWatchesThePoint() {
        ChargingUnitStandIn unit = unit(IDLE, IDLE);
        EnelXBLEManager.startCharge(mContext, point(unit, LEFT), CARD, startCallback());
        idle();
        assertEquals(List.of("requestSent"), mEvents);
        // The card goes to the left side's charge characteristic.
        assertArrayEquals(CARD.getBytes(StandardCharsets.UTF_8), unit.written(UUIDs.CU_CHARACTERISTIC_CHARGE_LEFT));
        // The link is closed once the request is sent, yet the later status changes still reach
        // the callback.
        assertTrue(shadowOf(unit.mGatt).isClosed());

        unit.setStatus(LEFT, WAITING_FOR_PLUG);
        idle();
        unit.setStatus(LEFT, CHARGE);
        idle();
        assertEquals(List.of("requestSent", "waitingForPlug", "chargeStarted"), mEvents);
    }

    @Test
    public void startChargeTimesOutWhenTheUnitNeverAnswers() {
        ChargingUnitStandIn unit = unit(IDLE, IDLE);
        EnelXBLEManager.startCharge(mContext, point(unit, LEFT), CARD, startCallback());
        // No idle runs before this, so requestSent comes from the first idleFor. Along with the
        // next step it places the timeout between 59 and 61 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(List.of("requestSent"), mEvents);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("requestSent", "startError TIMEOUT"), mEvents);
    }

    @Test
    public void stopChargeWatchesThePointUntilUnplugged() {
        // The left side is already charging, and point() finds it because a scan without filters
        // also reports charging sides.
        ChargingUnitStandIn unit = unit(CHARGE, IDLE);
        EnelXBLEManager.stopCharge(mContext, point(unit, LEFT), CARD, new EnelXBLEManager.StopChargeCallback() {
            @Override public void onRequestSent() { mEvents.add("requestSent"); }
            @Override public void onWaitingForUnplug() { mEvents.add("waitingForUnplug"); }
            @Override public void onChargeStopped() { mEvents.add("chargeStopped"); }
            @Override public void onError(Error error, Exception exception) { mEvents.add("stopError " + error); }
        });
        idle();
        unit.setStatus(LEFT, WAITING_FOR_UNPLUG);
        idle();
        unit.setStatus(LEFT, IDLE);
        idle();
        assertEquals(List.of("requestSent", "waitingForUnplug", "chargeStopped"), mEvents);
    }

    @Test
    public void identifyWritesTheCardToTheNotifyCharacteristic() {
        ChargingUnitStandIn unit = unit(IDLE, IDLE);
        EnelXBLEManager.identifyChargingPoint(mContext, point(unit, RIGHT), CARD, new EnelXBLEManager.IdentifyChargingPointCallback() {
            @Override public void onRequestSent() { mEvents.add("requestSent"); }
            @Override public void onError(Error error, Exception exception) { mEvents.add("identifyError " + error); }
        });
        idle();
        assertEquals(List.of("requestSent"), mEvents);
        // The card is the last bytes written over the link, and the notify characteristic of the
        // right side received it while its charge characteristic got nothing.
        assertArrayEquals(CARD.getBytes(StandardCharsets.UTF_8), shadowOf(unit.mGatt).getLatestWrittenBytes());
        assertArrayEquals(CARD.getBytes(StandardCharsets.UTF_8), unit.written(UUIDs.CU_CHARACTERISTIC_NOTIFY_RIGHT));
        assertNull(unit.written(UUIDs.CU_CHARACTERISTIC_CHARGE_RIGHT));
    }

    @Test
    public void faultWhileWaitingEndsTheCharge() {
        ChargingUnitStandIn unit = unit(IDLE, IDLE);
        EnelXBLEManager.startCharge(mContext, point(unit, LEFT), CARD, startCallback());
        idle();
        unit.setStatus(LEFT, FAULT);
        idle();
        // FAULT while waiting for the plug ends the charge with OTHER, and no waitingForPlug is
        // reported.
        assertEquals(List.of("requestSent", "startError OTHER"), mEvents);

        // Bluetooth going off as the watch begins ends the charge too
        ChargingUnitStandIn other = unit(IDLE, IDLE);
        // point() clears mEvents, so the next assertion sees only this second charge's events.
        EnelXBLEManager.startCharge(mContext, point(other, LEFT), CARD, startCallback());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        idle();
        assertEquals(List.of("requestSent", "startError BLUETOOTH_NOT_ENABLED"), mEvents);
    }

    @Test
    public void failedWriteEndsTheCharge() {
        ChargingUnitStandIn unit = unit(IDLE, IDLE);
        unit.mWriteResult = BluetoothGatt.GATT_FAILURE;
        EnelXBLEManager.startCharge(mContext, point(unit, LEFT), CARD, startCallback());
        idle();
        // With the write refused, no requestSent is reported before the error.
        assertEquals(List.of("startError OTHER"), mEvents);

        // So does a link that drops before the write is answered
        ChargingUnitStandIn dropping = unit(IDLE, IDLE);
        dropping.mAnswersWrites = false;
        EnelXBLEManager.startCharge(mContext, point(dropping, LEFT), CARD, startCallback());
        idle();
        // Writes go unanswered, so the charge waits with no event until the disconnection below.
        assertEquals(List.of(), mEvents);
        shadowOf(dropping.mGatt).notifyDisconnection(dropping.mDevice.getAddress());
        idle();
        assertEquals(List.of("startError OTHER"), mEvents);
    }

    /**
     * The third call, for example, sets sLastUnit to 3 and gives address 00:11:22:33:44:03 with
     * serial "003"; the tenth gives "0A" and "010".
     */
    private ChargingUnitStandIn unit(BLEChargingUnit.Status left, BLEChargingUnit.Status right) {
        sLastUnit++;
        return new ChargingUnitStandIn(String.format("00:11:22:33:44:%02X", sLastUnit),
                String.format("%03d", sLastUnit), left, right);
    }

    /**
     * The point of a side as a scan reports it, with that scan stopped again.
     */
    private BLEChargingPoint point(ChargingUnitStandIn unit, BLEChargingPoint.Side side) {
        // Without filters, so a side is found whatever its status.
        EnelXBLEManager.ScanCallback scan = scan();
        unit.advertise();
        idle();
        EnelXBLEManager.stopScan(mContext, scan);
        idle();
        mEvents.clear();
        // mPoints keeps points from earlier calls, but serials are unique per unit, so this finds
        // the wanted side; get() throws if that side was never reported.
        return mPoints.stream().filter(cp -> cp.getSide() == side
                && cp.getSerialNumberLastThreeDigits().equals(unit.mSerialNumberLastThreeDigits)).findFirst().get();
    }

    /**
     * An empty filters array is passed on as it is; the tests above show that such a scan reports
     * idle and charging sides alike.
     */
    private EnelXBLEManager.ScanCallback scan(BLEChargingPoint.Status... filters) {
        EnelXBLEManager.ScanCallback callback = new EnelXBLEManager.ScanCallback() {
            @Override public void onScanStarted() { mEvents.add("scanStarted"); }
            @Override public void onScanStopped() { mEvents.add("scanStopped"); }
            @Override public void onScanError(Error error, Exception exception) { mEvents.add("scanError " + error); }
            @Override public void onChargingPoint(BLEChargingPoint cp, Event event) {
                mPoints.add(cp);
                mEvents.add(event + " " + cp.getSerialNumberLastThreeDigits() + " " + cp.getSide());
            }
        };
        mScans.add(callback);
        EnelXBLEManager.startScan(mContext, filters, callback);
        return callback;
    }

    private EnelXBLEManager.StartChargeCallback startCallback() {
        return new EnelXBLEManager.StartChargeCallback() {
            @Override public void onRequestSent() { mEvents.add("requestSent"); }
            @Override public void onWaitingForPlug() { mEvents.add("waitingForPlug"); }
            @Override public void onChargeStarted() { mEvents.add("chargeStarted"); }
            @Override public void onError(Error error, Exception exception) { mEvents.add("startError " + error); }
        };
    }

    /**
     * Runs every task due now on the main looper without moving its clock; the timing tests use
     * idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
