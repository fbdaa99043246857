/*
 * Checks where the fare from DispatchServer appears on the confirm screen. With prepaid fleet data
 * it goes into the confirm button's label, with postpaid data into a separate estimate line, and
 * with a refused voucher nowhere. It also checks that a fare answer tagged with an older request
 * id changes nothing.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.model.FareEstimate;

import org.junit.Test;

import co.id.charter.android.passenger.R;

public class FareEstimateTest extends ScreenTestBase {

    @Test
    public void prepaidFareShowsInTheFooterAndEnablesConfirm() throws Exception {
        open();
        // The amount depends on the computed distance, so only its shape is matched:
        // DispatchServer formats the price with two decimals.
        assertTrue(text(R.id.text_confirm_booking_button).matches("Pay \\d+\\.\\d\\d EUR and book"));
        assertTrue(activity.findViewById(R.id.button_confirm_booking).isEnabled());
        assertTrue(activity.draftBooking.hasEta());
    }

    @Test
    public void postpaidFareShowsInTheEstimateLine() throws Exception {
        // Swapping PREPAID for POSTPAID in the served fleet data happens before open(), so the
        // screen starts with the postpaid data.
        serveFleet("\"PREPAID\"", "\"POSTPAID\"");
        open();
        assertEquals("Confirm booking", text(R.id.text_confirm_booking_button));
        assertTrue(text(R.id.text_confirm_booking_price_estimate).matches("Estimated price: \\d+\\.\\d\\d EUR"));
    }

    @Test
    public void answerToAnOlderRequestIsDropped() throws Exception {
        open();
        String shown = text(R.id.text_confirm_booking_button);
        // One below the current request id marks an answer to an earlier request. Its price of 99
        // would change the label if it were applied, so an unchanged label shows the answer was
        // ignored.
        new FareEstimateCallback(activity).onFare(activity.fareRequestId - 1, new FareEstimate(99, "EUR", 0));
        assertEquals(shown, text(R.id.text_confirm_booking_button));
    }

    @Test
    public void unknownVoucherShowsNoPrice() throws Exception {
        // Setting the voucher before open() means it goes with the first fare request.
        // DispatchServer answers that with status 400 and "Unknown voucher BOGUS", the text
        // expected in the alert.
        BookingManager.getInstance(app).getDraftBooking().setVoucher("BOGUS");
        open();
        assertEquals("Unknown voucher BOGUS", alertMessage());
        assertNull(activity.fareEstimate);
        assertEquals("Calculating the fare…", text(R.id.text_confirm_booking_button));
        assertFalse(activity.findViewById(R.id.button_confirm_booking).isEnabled());
    }
}
