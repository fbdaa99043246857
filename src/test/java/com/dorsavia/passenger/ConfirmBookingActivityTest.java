/*
 * Robolectric tests of ConfirmBookingActivity around submitting a booking: showing the draft,
 * closing without a signed-in user, refusing to leave while a request is pending, keeping the
 * pending request across recreation and unlocking after a refusal. pendingRequestId is -1 when no
 * request is pending. The expected texts come from the fixture that ScreenTestBase sets up.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.model.Booking;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.id.charter.android.passenger.R;

public class ConfirmBookingActivityTest extends ScreenTestBase {

    @Test
    public void showsTheDraft() throws Exception {
        open();
        assertEquals("Jl. Medan Merdeka 1", text(R.id.text_confirm_booking_pickup_address));
        // The draft has no dropoff, shown as "---".
        assertEquals("---", text(R.id.text_confirm_booking_dropoff_address));
        assertEquals("Paying in cash", text(R.id.label_confirm_booking_payment));
        assertEquals("1", text(R.id.text_confirm_booking_passenger_count));
        assertEquals("Van", text(R.id.button_confirm_booking_vehicle_type));
        // An unset load duration shows as zero minutes and seconds.
        assertEquals("00:00", text(R.id.button_confirm_load_duration));
    }

    @Test
    public void closesWithoutSignedInUser() {
        // With the stored user id gone, UserAccountManager returns null and the screen finishes
        // during setup.
        app.getSharedPreferences("user_account", Context.MODE_PRIVATE).edit().clear().commit();
        controller = Robolectric.buildActivity(ConfirmBookingActivity.class).setup();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void confirmSubmitsAndFinishesWithTheNewBooking() throws Exception {
        open();
        Long eta = activity.draftBooking.getEta();
        activity.findViewById(R.id.button_confirm_booking).performClick();
        // Back is refused while the request is pending, and an alert explains why.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Please wait until the request completes.", alertMessage());
        waitFor(new Condition() {
            @Override
            boolean holds() {
                return activity.isFinishing();
            }
        });
        // The result carries the new booking's id under "cb_new_id"; the stored booking keeps the
        // draft's eta and pickup, and the draft is reset afterwards.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String id = shadowOf(activity).getResultIntent().getStringExtra("cb_new_id");
        Booking stored = BookingManager.getInstance(app).getBooking(id);
        assertEquals(eta, stored.getEta());
        assertEquals("Jl. Medan Merdeka 1", stored.getPickupLocation().getAddress());
        assertFalse(BookingManager.getInstance(app).getDraftBooking().hasPickupLocation());
    }

    @Test
    public void pendingRequestSurvivesRecreation() throws Exception {
        open();
        activity.pendingRequestId = 42;
        // Recreating saves and restores the pending request id, so back stays blocked.
        controller.recreate();
        activity = controller.get();
        assertEquals(42, activity.pendingRequestId);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedBookingUnlocksConfirm() throws Exception {
        serveFleet("\"PREPAID\"", "\"POSTPAID\"");
        // The test expects the server to refuse the voucher "BOGUS" with this fleet data.
        BookingManager.getInstance(app).getDraftBooking().setVoucher("BOGUS");
        open();
        activity.findViewById(R.id.button_confirm_booking).performClick();
        assertTrue(activity.pendingRequestId != -1);
        waitFor(new Condition() {
            @Override
            boolean holds() {
                // A refusal resets pendingRequestId to -1 and re-enables the confirm button
                // without finishing the screen.
                return activity.pendingRequestId == -1;
            }
        });
        assertTrue(activity.findViewById(R.id.button_confirm_booking).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backFinishesCanceled() throws Exception {
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back with nothing pending finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cardPaymentWithoutCardIsRefused() throws Exception {
        // The test expects user u2 to have no saved cards, so card payment is stopped before any
        // request is made.
        signIn("u2");
        open();
        click(R.id.radiobutton_confirm_booking_payment_method_card);
        click(R.id.button_confirm_booking);
        assertEquals("Please select or add a card.", alertMessage());
        assertEquals(-1, activity.pendingRequestId);
    }
}
