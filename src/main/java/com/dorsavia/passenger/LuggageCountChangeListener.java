/*
 * Turns slider progress into a luggage count, writes it to the label and the draft on every
 * change, and asks for a new fare only when the touch ends, so one drag sends one fare request.
 */
package com.dorsavia.passenger;

import android.widget.SeekBar;

/**
 * Luggage slider: progress 0 stands for the minimum count. The fare is asked again when the
 * drag ends.
 */
public class LuggageCountChangeListener implements SeekBar.OnSeekBarChangeListener {

    private final ConfirmBookingActivity activity;

    public LuggageCountChangeListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, minLuggage 1 and progress 2 give a count of 3.
        int count = progress + activity.minLuggage;
        activity.textLuggageCount.setText(Integer.toString(count));
        synchronized (activity.draftBooking) {
            activity.draftBooking.setLuggageCount(count);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.requestFareEstimate();
    }
}
