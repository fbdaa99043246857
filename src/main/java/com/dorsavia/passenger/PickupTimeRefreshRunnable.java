/*
 * Runs on the screen's Handler and reposts itself every minute. It keeps a set pickup time from
 * falling behind the moving minimum and refreshes the display. It does not ask for a new fare.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.util.DateTimeHelper;

import java.util.concurrent.TimeUnit;

/**
 * Moves a pickup time that has fallen behind the minimum forward, refreshes the time display
 * and runs again a minute later.
 */
public class PickupTimeRefreshRunnable implements Runnable {

    private final ConfirmBookingActivity activity;

    public PickupTimeRefreshRunnable(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long minimum = new DateTimeHelper(activity.getSettings()).getMinimumPickupTime();
        // A null pickup time stays null.
        if (activity.pickupTime != null && activity.pickupTime < minimum) {
            activity.pickupTime = minimum;
        }
        activity.refreshPickupDateTime();
        // The loop ends only when the Handler's callbacks are removed, as in
        // BaseActivity.onCancel.
        activity.getHandler().postDelayed(this, TimeUnit.MINUTES.toMillis(1));
    }
}
