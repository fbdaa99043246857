/*
 * Wraps the fleet's settings JSON and reads each value from it on every call, keeping no copies;
 * FleetManager makes a new instance whenever the settings are replaced. Missing flags read as
 * false and missing numbers as 0. The enum getters are the exception, since they pass the text on
 * to valueOf.
 */
package com.dorsavia.passenger.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.manager.FleetManager;

import org.json.JSONObject;

import co.id.charter.android.passenger.R;

/**
 * The fleet's settings, read from the "settings" object of the fleet data.
 */
public class FleetSettings {

    private final Context context;

    private final JSONObject json;

    public FleetSettings(Context context, JSONObject json) {
        this.context = context;
        this.json = json;
    }

    /** The dispatch server's address, for example http://127.0.0.1:8089. */
    public String getServerUrl() {
        return json.optString("server_url");
    }

    public CommonParams.DROPOFF_MODE getDropoffMode() {
        // Enum.valueOf throws IllegalArgumentException when the text names no constant, a missing
        // key included, so the settings must carry a valid name; the same holds for the payment
        // mode and default payment method.
        return CommonParams.DROPOFF_MODE.valueOf(json.optString("dropoff_mode"));
    }

    public CommonParams.PAYMENT_MODE getPaymentMode() {
        return CommonParams.PAYMENT_MODE.valueOf(json.optString("payment_mode"));
    }

    public CommonParams.PAYMENT_METHOD getDefaultPaymentMethod() {
        return CommonParams.PAYMENT_METHOD.valueOf(json.optString("default_payment_method"));
    }

    public boolean isCashEnabled() {
        return json.optBoolean("cash");
    }

    public boolean isCreditCardEnabled() {
        return json.optBoolean("credit_card");
    }

    public boolean isPaypalEnabled() {
        return json.optBoolean("paypal");
    }

    public int getPaymentMethodCount() {
        // Counts the enabled methods: with cash and PayPal on and cards off it gives 2.
        return (isCashEnabled() ? 1 : 0) + (isCreditCardEnabled() ? 1 : 0) + (isPaypalEnabled() ? 1 : 0);
    }

    public boolean isNotesEnabled() {
        return json.optBoolean("notes");
    }

    public boolean isVoucherEnabled() {
        return json.optBoolean("voucher");
    }

    public boolean isLoadDurationEnabled() {
        return json.optBoolean("load_duration");
    }

    public boolean isVehicleTypeEnabled() {
        return json.optBoolean("vehicle_type");
    }

    public boolean isPassengerCountEnabled() {
        return json.optBoolean("passenger_count");
    }

    public boolean isLuggageCountEnabled() {
        return json.optBoolean("luggage_count");
    }

    public int getMinPassengerCount() {
        return json.optInt("min_passengers");
    }

    public int getMinLuggageCount() {
        return json.optInt("min_luggage");
    }

    public int getTimeDisplayLevel() {
        return json.optInt("time_display_level");
    }

    public boolean isPickupNowAllowed() {
        return json.optBoolean("pickup_now");
    }

    public boolean isSchedulingAllowed() {
        return json.optBoolean("scheduling");
    }

    /** Minutes from now to the earliest pickup. */
    public int getMinimumPickupDelay() {
        return json.optInt("min_pickup_delay_minutes");
    }

    /** The cab icon for a vehicle type of the fleet, null for an unknown type. */
    public Drawable getVehicleTypeIcon(String vehicleTypeId) {
        // Asks the FleetManager singleton for its current vehicle list, so a type dropped by a
        // refresh gets null.
        if (!FleetManager.getInstance(context).hasVehicleType(vehicleTypeId)) {
            return null;
        }
        // Every known type shares the same icon.
        return context.getResources().getDrawable(R.drawable.map_droplet_with_cab_blue);
    }
}
