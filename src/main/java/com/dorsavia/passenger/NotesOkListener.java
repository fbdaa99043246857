/*
 * On OK, clears the visible flag, stores the trimmed text as the draft's notes and writes it on
 * the notes button. Notes do not trigger a new fare request.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import co.id.charter.android.passenger.R;

/**
 * Notes dialog OK: the trimmed text becomes the draft's notes; the button shows them, or the
 * editor title when there are none.
 */
public class NotesOkListener implements DialogInterface.OnClickListener {

    private final ConfirmBookingActivity activity;

    private final EditText input;

    public NotesOkListener(ConfirmBookingActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.notesDialogVisible = false;
        String notes = input.getText().toString().trim();
        synchronized (activity.draftBooking) {
            // Text that is empty or only spaces is stored as null, never as an empty string.
            activity.draftBooking.setNotes(notes.isEmpty() ? null : notes);
        }
        // For example, "  gate B " shows as "gate B"; blank input shows the editor title instead.
        activity.buttonNotes.setText(notes.isEmpty()
                ? activity.getLocalizedString(R.string.new_booking_dialog_notes_editor_title) : notes);
    }
}
