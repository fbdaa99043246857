/*
 * When run, enables the confirm screen's confirm control, but only while pendingRequestId is -1
 * (no booking request outstanding). Otherwise it leaves the control as it is.
 */
package com.dorsavia.passenger;

/**
 * Enables confirm, by the screen's own rule, once the screen has settled, unless a booking
 * request is pending.
 */
public class DelayedUpdateRunnable implements Runnable {

    private final ConfirmBookingActivity activity;

    public DelayedUpdateRunnable(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.pendingRequestId == -1) {
            activity.setConfirmEnabled(true);
        }
    }
}
