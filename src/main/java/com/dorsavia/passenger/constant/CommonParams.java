/*
 * Holds shared enums used by the fleet settings and bookings. The class itself cannot be
 * instantiated.
 */
package com.dorsavia.passenger.constant;

/**
 * Values of the fleet settings and bookings that are shared across the app.
 */
public final class CommonParams {

    /** Whether the passenger gives a dropoff, and whether the fare needs it. */
    public enum DROPOFF_MODE {
        DISABLED, OPTIONAL, REQUIRED
    }

    /**
     * Sent to the server as the enum name, e.g. CREDIT_CARD, through ServerApi.form.
     */
    public enum PAYMENT_METHOD {
        CASH, CREDIT_CARD, PAYPAL
    }

    /** Whether the fare is paid when booking or after the ride. */
    public enum PAYMENT_MODE {
        PREPAID, POSTPAID
    }

    private CommonParams() {
    }
}
