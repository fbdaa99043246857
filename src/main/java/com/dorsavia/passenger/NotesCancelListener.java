/*
 * Resets notesDialogVisible so the notes dialog can open again, and empties the input. The draft's
 * notes stay as they were.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Notes dialog cancelled: what was typed is dropped and the dialog may open again.
 */
public class NotesCancelListener implements DialogInterface.OnClickListener {

    private final ConfirmBookingActivity activity;

    private final EditText input;

    public NotesCancelListener(ConfirmBookingActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.notesDialogVisible = false;
        input.setText(null);
    }
}
