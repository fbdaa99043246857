/*
 * Moves the pickup time to the chosen date while keeping its time of day, then clamps it to the
 * fleet's minimum pickup time. It refreshes the date-time display and asks for a new fare.
 */
package com.dorsavia.passenger;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.dorsavia.passenger.util.DateTimeHelper;

import java.util.Calendar;

/**
 * Date picker: the pickup time moves to the chosen day at the same time of day, never before
 * the minimum pickup time.
 */
public class PickupDateSetListener implements CalendarDatePickerDialog.OnDateSetListener {

    private final ConfirmBookingActivity activity;

    public PickupDateSetListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        activity.datePickerVisible = false;
        long minimum = new DateTimeHelper(activity.getSettings()).getMinimumPickupTime();
        Calendar cal = Calendar.getInstance();
        // With no pickup time yet, the time of day is taken from the minimum pickup time.
        cal.setTimeInMillis(activity.pickupTime != null ? activity.pickupTime : minimum);
        // Only year, month and day change. For example, pickup at 14:30 on the 3rd, then picking
        // the 5th, gives 14:30 on the 5th.
        cal.set(year, monthOfYear, dayOfMonth);
        // If the chosen day puts the time before the minimum, for example today at an hour already
        // past, the minimum is used instead.
        activity.pickupTime = Math.max(cal.getTimeInMillis(), minimum);
        activity.refreshPickupDateTime();
        activity.requestFareEstimate();
    }
}
