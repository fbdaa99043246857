/*
 * Applies fare answers and errors to the confirm screen, keyed by request id. Only an id equal to
 * the screen's current fareRequestId is used, so an answer from an earlier request cannot
 * overwrite a later one. A match sets fareEstimate, copies the ETA into the draft, hides progress
 * and updates the price text.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.FareEstimate;

import co.id.charter.android.passenger.R;
import utilslib.Logger;

/**
 * Takes FareApi's answer into the confirm screen; answers to older requests are dropped.
 */
public class FareEstimateCallback {

    private final ConfirmBookingActivity activity;

    public FareEstimateCallback(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    public void onFare(int requestId, FareEstimate fare) {
        if (requestId != activity.fareRequestId) {
            Logger.debug("fare answer to older request " + requestId + " dropped");
            return;
        }
        activity.fareEstimate = fare;
        // The draft is locked around every write, as in the screen's other listeners.
        synchronized (activity.draftBooking) {
            activity.draftBooking.setEta(fare.getEta());
        }
        activity.hideProgress();
        activity.updatePriceText(fare.getFormattedPrice());
    }

    public void onError(int requestId, String error) {
        if (requestId != activity.fareRequestId) {
            Logger.debug("fare error of older request " + requestId + " dropped");
            return;
        }
        // The estimate is cleared and the price text reset with null before the alert shows the
        // server's error text.
        activity.fareEstimate = null;
        activity.hideProgress();
        activity.updatePriceText(null);
        AppController.getInstance().showAlert(new AlertMessage(
                activity.getLocalizedString(R.string.dialog_error_title), error, true, -1, -1));
    }
}
