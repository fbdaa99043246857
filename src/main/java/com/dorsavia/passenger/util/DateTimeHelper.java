/*
 * Answers pickup time questions from a FleetSettings and formats times and dates for display. Each
 * call reads the settings and the clock anew, so the minimum pickup time moves forward as time
 * passes.
 */
package com.dorsavia.passenger.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.dorsavia.passenger.model.FleetSettings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Pickup time rules of the fleet, and pickup time and date texts.
 */
public class DateTimeHelper {

    private final FleetSettings settings;

    public DateTimeHelper(FleetSettings settings) {
        this.settings = settings;
    }

    public boolean isPickupNowAllowed() {
        return settings.isPickupNowAllowed();
    }

    public boolean isSchedulingAllowed() {
        return settings.isSchedulingAllowed();
    }

    /** Now plus the fleet's minimum delay, in milliseconds. */
    public long getMinimumPickupTime() {
        // With a delay of 15 minutes this adds 900000 ms to the current time; a delay of 0 gives
        // now.
        return System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(settings.getMinimumPickupDelay());
    }

    /** The time of day in the user's 12 or 24 hour format; seconds are shown unless shortStyle. */
    public String formatTime(Context context, long time, boolean shortStyle) {
        // The short style follows the device's 12 or 24 hour setting; the other uses the default
        // locale's medium style.
        java.text.DateFormat format = shortStyle ? DateFormat.getTimeFormat(context)
                : java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM);
        return format.format(new Date(time));
    }

    /** The date of a time; a null time stands for the minimum pickup time. */
    public String formatDate(Context context, Long time, boolean shortStyle) {
        // Short gives the device's medium date format, otherwise its long one.
        java.text.DateFormat format = shortStyle ? DateFormat.getMediumDateFormat(context)
                : DateFormat.getLongDateFormat(context);
        return format.format(new Date(time != null ? time : getMinimumPickupTime()));
    }
}
