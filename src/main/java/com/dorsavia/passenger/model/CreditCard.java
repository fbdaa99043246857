/*
 * Reads one card from a JSON object at construction and keeps the values unchangeable. Missing
 * keys fall back to the org.json defaults: empty texts, 0 for the expiry fields and false for the
 * default flag.
 */
package com.dorsavia.passenger.model;

import org.json.JSONObject;

import java.util.Calendar;

import co.id.charter.android.passenger.R;

/**
 * A card the user saved at the payment provider, as the dispatch server lists it.
 */
public class CreditCard {

    private final String token;

    private final String brand;

    /** The last digits of the card number. */
    private final String number;

    private final int expiryMonth;

    private final int expiryYear;

    private final boolean defaultCard;

    public CreditCard(JSONObject json) {
        token = json.optString("token");
        brand = json.optString("brand");
        number = json.optString("number");
        expiryMonth = json.optInt("exp_month");
        expiryYear = json.optInt("exp_year");
        defaultCard = json.optBoolean("default");
    }

    public String getToken() {
        return token;
    }

    public boolean isDefault() {
        return defaultCard;
    }

    public String getDisplayName() {
        return brand + " **** " + number;
    }

    public int getIconResId() {
        // Every card gets the same generic icon, whatever its brand.
        return R.drawable.ic_credit_card_generic_black;
    }

    /** A card is valid through the last day of its expiry month. */
    public boolean isExpired() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1. A card expiring in month 5 of the current
        // year stays valid while now is month 5 and is expired from month 6; any earlier year is
        // expired.
        return expiryYear < year || expiryYear == year && expiryMonth < now.get(Calendar.MONTH) + 1;
    }

    /** The display name, as PaymentManagementActivity lists it. */
    @Override
    public String toString() {
        return getDisplayName();
    }
}
