/*
 * Opens an hours-minutes-seconds picker on click. When a time is set, it stores the total in
 * seconds as the draft's load duration and writes it on the load duration button.
 */
package com.dorsavia.passenger;

import android.view.View;

import com.doomonafireball.betterpickers.hmspicker.HmsPickerBuilder;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerDialogFragment;

import java.util.Locale;

import co.id.charter.android.passenger.R;

/**
 * Opens the duration picker; the chosen duration becomes the draft's load duration in seconds,
 * shown as mm:ss.
 */
public class LoadDurationClickListener implements View.OnClickListener,
        HmsPickerDialogFragment.HmsPickerDialogHandler {

    private final ConfirmBookingActivity activity;

    public LoadDurationClickListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new HmsPickerBuilder().setFragmentManager(activity.getSupportFragmentManager())
                .setStyleResId(R.style.MyCustomBetterPickerTheme).addHmsPickerDialogHandler(this).show();
    }

    @Override
    public void onDialogHmsSet(int reference, int hours, int minutes, int seconds) {
        // For example, 1 h 2 m 5 s gives 3600 + 120 + 5 = 3725 seconds.
        int total = hours * 3600 + minutes * 60 + seconds;
        synchronized (activity.draftBooking) {
            activity.draftBooking.setLoadDuration(total);
        }
        // Minutes are not wrapped at 60: 3725 seconds shows as 62:05, and 0 seconds as 00:00.
        activity.buttonLoadDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", total / 60, total % 60));
    }
}
