/*
 * Keeps a point's address and coordinates, unchangeable after construction; Serializable so it can
 * travel inside a saved Booking. The coordinates are primitives and therefore always set, while an
 * empty or null address counts as none in hasAddress.
 */
package com.dorsavia.passenger.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A pickup or dropoff point.
 */
public class BookingLocation implements Serializable {

    private final String address;

    private final double latitude;

    private final double longitude;

    public BookingLocation(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean hasAddress() {
        return !TextUtils.isEmpty(address);
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
