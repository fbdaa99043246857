/*
 * Holds every choice of a booking in nullable fields, each with a getter, a setter and mostly a
 * has-check, so screens can fill a draft step by step. create builds a booking from all choices at
 * once and is the only way to set the pickup time, fare and phase. Being Serializable, a booking
 * and every object it refers to can be written to a file and read back, which is how a draft is
 * kept. copy gives a separate booking to edit.
 */
package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.util.DateTimeHelper;

import java.io.Serializable;

/**
 * A booking, or the draft of one while the passenger fills it in. Unset values are null.
 */
public class Booking implements Serializable, Cloneable {

    public enum PHASE {
        /** Prepaid bookings wait in DRAFT until they are paid. */
        DRAFT,
        INCOMING
    }

    /** The dispatch server's id, set once the booking is accepted. */
    private String id;

    private BookingLocation pickupLocation;

    private BookingLocation dropoffLocation;

    private Long pickupTime;

    private CommonParams.PAYMENT_METHOD paymentMethod;

    private String cardToken;

    private FareEstimate fare;

    private Integer passengerCount;

    private Integer luggageCount;

    private PHASE phase;

    private VehicleType vehicleType;

    private String notes;

    private String voucher;

    /** Seconds. */
    private Integer loadDuration;

    private Long eta;

    /**
     * Makes a booking to submit, or null when there is no pickup. Without a pickup time the
     * fleet's minimum pickup time is taken.
     */
    public static Booking create(FleetSettings settings, BookingLocation pickup, BookingLocation dropoff,
            Long pickupTime, CommonParams.PAYMENT_METHOD paymentMethod, String cardToken, FareEstimate fare,
            Integer passengerCount, Integer luggageCount, PHASE phase, VehicleType vehicleType, String notes,
            String voucher) {
        if (pickup == null) {
            return null;
        }
        Booking b = new Booking();
        b.pickupLocation = pickup;
        b.dropoffLocation = dropoff;
        // The default is fixed here, at creation; it is not recomputed later, so a draft kept for
        // a while carries the pickup time from when it was made.
        b.pickupTime = pickupTime != null ? pickupTime : new DateTimeHelper(settings).getMinimumPickupTime();
        b.paymentMethod = paymentMethod;
        b.cardToken = cardToken;
        b.fare = fare;
        b.passengerCount = passengerCount;
        b.luggageCount = luggageCount;
        b.phase = phase;
        b.vehicleType = vehicleType;
        b.notes = notes;
        b.voucher = voucher;
        return b;
    }

    /** A copy whose fields can be changed without touching this booking. */
    public Booking copy() {
        // clone() is shallow: the copy has its own fields, but the location, fare and vehicle type
        // objects it points to are shared with this booking.
        try {
            return (Booking) clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so clone() cannot throw here.
            throw new AssertionError(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasPickupLocation() {
        return pickupLocation != null;
    }

    public BookingLocation getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(BookingLocation pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public boolean hasDropoffLocation() {
        return dropoffLocation != null;
    }

    public BookingLocation getDropoffLocation() {
        return dropoffLocation;
    }

    public void setDropoffLocation(BookingLocation dropoffLocation) {
        this.dropoffLocation = dropoffLocation;
    }

    public Long getPickupTime() {
        return pickupTime;
    }

    public boolean hasPaymentMethod() {
        return paymentMethod != null;
    }

    public CommonParams.PAYMENT_METHOD getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(CommonParams.PAYMENT_METHOD paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean hasCardToken() {
        return cardToken != null;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public FareEstimate getFare() {
        return fare;
    }

    public boolean hasPassengerCount() {
        return passengerCount != null;
    }

    public Integer getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(Integer passengerCount) {
        this.passengerCount = passengerCount;
    }

    public boolean hasLuggageCount() {
        return luggageCount != null;
    }

    public Integer getLuggageCount() {
        return luggageCount;
    }

    public void setLuggageCount(Integer luggageCount) {
        this.luggageCount = luggageCount;
    }

    public PHASE getPhase() {
        return phase;
    }

    public boolean hasVehicleType() {
        return vehicleType != null;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public boolean hasNotes() {
        // An empty string counts as no notes, unlike the null-only checks of most other fields;
        // hasVoucher works the same way.
        return !TextUtils.isEmpty(notes);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean hasVoucher() {
        return !TextUtils.isEmpty(voucher);
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public boolean hasLoadDuration() {
        return loadDuration != null;
    }

    /**
     * Unboxes the stored value, so it throws NullPointerException while hasLoadDuration is false;
     * check that first.
     */
    public int getLoadDuration() {
        return loadDuration;
    }

    /**
     * Takes a primitive, so once set the load duration cannot be cleared back to null.
     */
    public void setLoadDuration(int seconds) {
        loadDuration = seconds;
    }

    public boolean hasEta() {
        return eta != null;
    }

    public Long getEta() {
        return eta;
    }

    public void setEta(Long eta) {
        this.eta = eta;
    }
}
