/*
 * Carries the fields of one charging point. The fields have package access, so only code in this
 * package fills them, while apps read them through the public getters; Address and Location group
 * the station's data in the same way.
 */
package io.quisque.enelxsdk.net;

/**
 * One charging point as parsed by ChargingPointsCall. Points of the same station share their
 * address and location. Two points are equal when their evseId is, so a point keeps its identity
 * across the scan's refreshes.
 */
public class NETChargingPoint {

    public enum Side { LEFT, RIGHT }

    public enum Status { AVAILABLE, BOOKED, OCCUPIED, FAULT }

    public static class Address {

        String city;
        String country;
        String floor;
        String houseNumber;
        String postalCode;
        String region;
        String street;

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        public String getFloor() {
            return floor;
        }

        public String getHouseNumber() {
            return houseNumber;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getRegion() {
            return region;
        }

        public String getStreet() {
            return street;
        }
    }

    public static class Location {

        double latitude;
        double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    String name;
    Address address;
    Location location;
    int distanceInMeters;
    String evseId;
    Side side;
    Status status;

    public String getName() {
        return name;
    }

    public Address getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public String getEvseId() {
        return evseId;
    }

    public Side getSide() {
        return side;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        // Status, distance and every other field are ignored, so a refreshed copy with a new
        // status still equals the earlier one.
        return o instanceof NETChargingPoint && evseId.equals(((NETChargingPoint) o).evseId);
    }

    @Override
    public int hashCode() {
        // Built from evseId alone, so it matches equals and a refreshed copy lands in the same
        // hash bucket.
        return evseId.hashCode();
    }
}
