/*
 * Holds one charge as parsed by GetChargeCall: id, optional energy data, amount, currency and
 * status. The fields are package-private so the parser can fill them; app code reads them through
 * getters.
 */
package io.quisque.enelxsdk.net;

public class NETChargeInfo {

    /**
     * Parsed by uppercasing the service's status text. PENDING keeps start polling going, and
     * ACTIVE or STOPPED keep stop polling going.
     */
    public enum Status {
        PENDING,
        LOCALLY_BOOKED,
        BOOKED,
        ACTIVE,
        STOPPED,
        COMPLETED,
        DELETED,
        EXPIRED,
        FAILED,
    }

    public static class EnergyData {

        public enum SessionStatus {
            AUTHORIZED,
            ACTIVE,
            INACTIVE,
            STAND_BY,
            FINISHED,
        }

        /**
         * Copied as an int from the elapsedTime field, with no unit conversion.
         */
        int elapsedTime;
        SessionStatus sessionStatus;
        String consumedEnergy;

        public int getElapsedTime() {
            return elapsedTime;
        }

        public SessionStatus getSessionStatus() {
            return sessionStatus;
        }

        public String getConsumedEnergy() {
            return consumedEnergy;
        }

        @Override
        public String toString() {
            return "EnergyData{" +
                    "elapsedTime=" + elapsedTime +
                    ", sessionStatus=" + sessionStatus +
                    ", consumedEnergy='" + consumedEnergy + '\'' +
                    '}';
        }

    }

    String id;
    /**
     * Null when the reply has no energyData object.
     */
    EnergyData energyData;
    String amount;
    String currency;
    Status status;

    public String getId() {
        return id;
    }

    public EnergyData getEnergyData() {
        return energyData;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "NETChargeInfo{" +
                "id='" + id + '\'' +
                ", energyData=" + energyData +
                ", amount='" + amount + '\'' +
                ", currency='" + currency + '\'' +
                ", status=" + status +
                '}';
    }
}
