/*
 * Keeps a fare's price, currency and estimated arrival, unchangeable after construction;
 * Serializable so it can travel inside a Booking.
 */
package com.dorsavia.passenger.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * The dispatch server's fare for a booking.
 */
public class FareEstimate implements Serializable {

    private final double price;

    private final String currency;

    /** Estimated arrival time in milliseconds. */
    private final long eta;

    public FareEstimate(double price, String currency, long eta) {
        this.price = price;
        this.currency = currency;
        this.eta = eta;
    }

    public long getEta() {
        return eta;
    }

    /** The price with its currency, for example "12.50 EUR". */
    public String getFormattedPrice() {
        // Uses the device locale, so the decimal separator follows it: 12.5 with "EUR" may also
        // come out as "12,50 EUR".
        return String.format(Locale.getDefault(), "%.2f %s", price, currency);
    }
}
