/*
 * Reads one vehicle type from its JSON object at construction and keeps it unchangeable;
 * Serializable so it can be kept inside a Booking.
 */
package com.dorsavia.passenger.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A vehicle type of the fleet, read from the fleet data. A missing limit means none is set.
 */
public class VehicleType implements Serializable {

    private final String id;

    private final String name;

    private final Integer passengerLimit;

    private final Integer luggageLimit;

    public VehicleType(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        // has() decides between null and a number; a key that is present but not numeric gives a
        // limit of 0, not null.
        passengerLimit = json.has("passenger_limit") ? json.optInt("passenger_limit") : null;
        luggageLimit = json.has("luggage_limit") ? json.optInt("luggage_limit") : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasPassengerLimit() {
        return passengerLimit != null;
    }

    public int getPassengerLimit() {
        // Unboxes, so it throws NullPointerException unless hasPassengerLimit is true;
        // getLuggageLimit likewise needs hasLuggageLimit.
        return passengerLimit;
    }

    public boolean hasLuggageLimit() {
        return luggageLimit != null;
    }

    public int getLuggageLimit() {
        return luggageLimit;
    }

    /** The name, as VehicleTypeSelectorActivity lists it. */
    @Override
    public String toString() {
        return name;
    }
}
