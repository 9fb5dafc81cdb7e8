/*
 * Presents one side of a scanned charging unit as its own point. Each point holds a unit and a
 * side, and reads serial digits, RSSI and status from that unit on every call, so swapping in a
 * newer unit updates what the point reports. The unit's raw per-side status is folded into four
 * public states.
 */
package io.quisque.enelxsdk.ble;

public class BLEChargingPoint {
    public enum Side { LEFT, RIGHT }
    public enum Status { AVAILABLE, BOOKED, OCCUPIED, FAULT }

    /**
     * Not final, because the scanner replaces it with the newest unit on each update, which is how
     * the getters below return fresh values.
     */
    BLEChargingUnit chargingUnit;
    final Side side;

    BLEChargingPoint(BLEChargingUnit chargingUnit, Side side) {
        this.chargingUnit = chargingUnit;
        this.side = side;
    }

    public String getSerialNumberLastThreeDigits() {
        return chargingUnit.serialNumberLastThreeDigits;
    }

    public Side getSide() {
        return side;
    }

    /**
     * Picks leftStatus or rightStatus by side. The result is null when the raw status has no case
     * in convertStatus, such as NOT_AVAILABLE.
     */
    public Status getStatus() {
        switch (side) {
            case LEFT: return convertStatus(chargingUnit.leftStatus);
            case RIGHT: return convertStatus(chargingUnit.rightStatus);
            default: throw new RuntimeException("Unsupported side: " + side);
        }
    }

    public int getRssi() {
        return chargingUnit.rssi;
    }

    @Override
    public String toString() {
        return "BLEChargingPoint{" +
            "serialNumberLastThreeDigits='" + getSerialNumberLastThreeDigits() + '\'' +
            ", side=" + side +
            ", status=" + getStatus() +
            ", rssi=" + getRssi() +
        '}';
    }

    /**
     * Four busy-like raw states collapse into OCCUPIED. For example, CHARGE and WAITING_FOR_UNPLUG
     * both give OCCUPIED.
     */
    private static Status convertStatus(BLEChargingUnit.Status status) {
        switch (status) {
            case IDLE:
                return Status.AVAILABLE;
            case BOOKING:
                return Status.BOOKED;
            case CHARGE:
            case WAITING_FOR_PLUG:
            case WAITING_FOR_UNPLUG:
            case BUSY:
                return Status.OCCUPIED;
            case FAULT:
                return Status.FAULT;
            default: return null;
        }
    }
}
