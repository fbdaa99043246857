/*
 * A bus event that ties a server answer back to the submit call by its request id.
 */
package com.dorsavia.passenger.event;

/**
 * Posted on the EventBus when the server answers a booking request.
 */
public class BookingEvent {

    public enum TYPE {
        NEW, ERROR
    }

    public final TYPE type;

    /** The id that BookingManager.submitBooking returned for the request. */
    public final int requestId;

    private final String bookingId;

    public BookingEvent(TYPE type, int requestId, String bookingId) {
        this.type = type;
        this.requestId = requestId;
        this.bookingId = bookingId;
    }

    /** The server's id of the new booking, null on ERROR. */
    public String getBookingId() {
        return bookingId;
    }
}
