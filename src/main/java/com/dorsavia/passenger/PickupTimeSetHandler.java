/*
 * Sets the pickup time to the chosen hour and minute on the current pickup day, then clamps it to
 * the fleet's minimum pickup time. It refreshes the display and asks for a new fare.
 */
package com.dorsavia.passenger;

import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.dorsavia.passenger.util.DateTimeHelper;

import java.util.Calendar;

/**
 * Time picker: the pickup time becomes the chosen time on the current pickup day, never before
 * the minimum pickup time.
 */
public class PickupTimeSetHandler implements TimePickerDialogFragment.TimePickerDialogHandler {

    private final ConfirmBookingActivity activity;

    public PickupTimeSetHandler(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
        long minimum = new DateTimeHelper(activity.getSettings()).getMinimumPickupTime();
        Calendar cal = Calendar.getInstance();
        // With no pickup time yet, the day is taken from the minimum pickup time.
        cal.setTimeInMillis(activity.pickupTime != null ? activity.pickupTime : minimum);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed. For example, choosing 09:15 on day D gives D
        // 09:15:00.000.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time earlier than the minimum, such as 09:15 today when the minimum is 11:00, becomes
        // the minimum.
        activity.pickupTime = Math.max(cal.getTimeInMillis(), minimum);
        activity.refreshPickupDateTime();
        activity.requestFareEstimate();
    }
}
