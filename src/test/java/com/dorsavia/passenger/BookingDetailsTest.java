/*
 * Robolectric tests of the notes, voucher and load duration controls on the booking confirmation
 * screen. They are built on ScreenTestBase's open, click, text and waitFor helpers and its app,
 * activity and controller fields. Each test opens the screen, drives a dialog, then checks both
 * the visible text and activity.draftBooking.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.doomonafireball.betterpickers.hmspicker.HmsPicker;
import com.dorsavia.passenger.model.Booking;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;

import co.id.charter.android.passenger.R;

public class BookingDetailsTest extends ScreenTestBase {

    /**
     * Clicks the button, types into the newest alert dialog's view and presses OK; idling the main
     * looper runs the work the click posted before the test asserts.
     */
    void typeInDialog(int buttonId, String text) {
        click(buttonId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    double price() {
        // Takes the second space-separated word of the confirm button text as the price, so that
        // text must put the number there.
        return Double.parseDouble(text(R.id.text_confirm_booking_button).split(" ")[1]);
    }

    @Test
    public void notesGoIntoTheSavedDraftAndTheButton() throws Exception {
        open();
        typeInDialog(R.id.button_confirm_booking_notes, "  Ring twice ");
        assertEquals("Ring twice", text(R.id.button_confirm_booking_notes));
        // Pausing writes the draft to the "draft_booking" file, read back here to show the trimmed
        // notes were saved.
        controller.pause();
        ObjectInputStream saved = new ObjectInputStream(app.openFileInput("draft_booking"));
        assertEquals("Ring twice", ((Booking) saved.readObject()).getNotes());
        controller.resume();
        // Blank input clears the notes, and the button falls back to its prompt.
        typeInDialog(R.id.button_confirm_booking_notes, " ");
        assertFalse(activity.draftBooking.hasNotes());
        assertEquals("Add notes for the driver", text(R.id.button_confirm_booking_notes));
    }

    @Test
    public void voucherReachesTheFare() throws Exception {
        open();
        final double full = price();
        typeInDialog(R.id.button_confirm_booking_voucher, " welcome20");
        assertEquals("WELCOME20", text(R.id.button_confirm_booking_voucher));
        // The new fare arrives asynchronously, so the test waits for the price to change.
        waitFor(new Condition() {
            @Override
            boolean holds() {
                return price() != full;
            }
        });
        // The voucher takes 20 percent off; the tolerance covers rounding each price to two
        // decimals.
        assertEquals(full * 0.8, price(), 0.011);
    }

    @Test
    public void pickedLoadDurationShowsAsMinutesAndSeconds() throws Exception {
        open();
        click(R.id.button_confirm_load_duration);
        View picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("hms_dialog")).getView();
        ((HmsPicker) picker.findViewById(com.doomonafireball.betterpickers.R.id.hms_picker)).setTime(0, 2, 5);
        picker.findViewById(com.doomonafireball.betterpickers.R.id.set_button).performClick();
        assertEquals("02:05", text(R.id.button_confirm_load_duration));
        assertEquals(125, activity.draftBooking.getLoadDuration());
    }
}
