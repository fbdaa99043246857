/*
 * Sends one fare request per call to the server's /fare path and hands the answer to a
 * FareEstimateCallback. Each request gets a new id. The caller keeps the id, and the callback
 * compares the id it receives against it, so answers to requests that have since been replaced can
 * be told apart.
 */
package com.dorsavia.passenger.api;

import com.dorsavia.passenger.FareEstimateCallback;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.model.BookingLocation;
import com.dorsavia.passenger.model.FareEstimate;
import com.dorsavia.passenger.model.FleetSettings;

import org.json.JSONObject;

/**
 * Asks the dispatch server for fare estimates.
 */
public final class FareApi {

    /**
     * Static and shared by all requests, counting from 1. It is read and updated only in
     * requestFare.
     */
    private static int lastRequestId = 0;

    private FareApi() {
    }

    /**
     * Sends the request and returns its id at once; the callback gets that id with the answer,
     * on the main thread.
     */
    public static int requestFare(FleetSettings settings, BookingLocation pickup, BookingLocation dropoff,
            Long pickupTime, String vehicleTypeId, CommonParams.PAYMENT_METHOD paymentMethod, String voucher,
            int luggageCount, int passengerCount, final FareEstimateCallback callback) {
        // Taken before the call starts, so the caller has the id before any answer can arrive.
        final int requestId = ++lastRequestId;
        // Null values such as an unset pickup time or voucher are left out of the form. The pickup
        // and dropoff locations each expand to three fields.
        String form = ServerApi.form("pickup", pickup, "dropoff", dropoff, "pickup_time", pickupTime,
                "vehicle_type", vehicleTypeId, "payment_method", paymentMethod, "voucher", voucher,
                "luggage", luggageCount, "passengers", passengerCount);
        ServerApi.call(settings.getServerUrl() + "/fare", form, new ServerApi.Listener() {
            @Override
            public void onAnswer(JSONObject answer, String error) {
                // A null answer means the call failed, and error carries the reason.
                if (answer == null) {
                    callback.onError(requestId, error);
                } else {
                    // Fields missing from the JSON come out as optDouble NaN, optString "" and
                    // optLong 0, not as errors.
                    callback.onFare(requestId, new FareEstimate(answer.optDouble("price"),
                            answer.optString("currency"), answer.optLong("eta")));
                }
            }
        });
        return requestId;
    }
}
