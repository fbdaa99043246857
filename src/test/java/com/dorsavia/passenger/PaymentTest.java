/*
 * Checks the payment choice on the confirm screen. Choosing card fetches user u1's saved cards
 * from DispatchServer and shows the default one, and choosing cash hides the card row. Both
 * choices are written to the draft's payment method. A card picked from the list is stored on the
 * draft by its token and refused when confirming, because its expiry has passed.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dorsavia.passenger.constant.CommonParams;

import org.junit.Test;

import co.id.charter.android.passenger.R;

public class PaymentTest extends ScreenTestBase {

    /**
     * The cards arrive asynchronously after the switch to card. This waits until the button shows
     * VISA 4242, which DispatchServer marks as u1's default.
     */
    void chooseCardPaymentAndWaitForCards() throws Exception {
        open();
        click(R.id.radiobutton_confirm_booking_payment_method_card);
        waitFor(new Condition() {
            @Override
            boolean holds() {
                return text(R.id.button_confirm_booking_select_card).equals("VISA **** 4242");
            }
        });
    }

    @Test
    public void cardShowsTheDefaultCardAndCashHidesIt() throws Exception {
        chooseCardPaymentAndWaitForCards();
        // These checks run only after the cards have arrived, so the label and container reflect
        // the loaded state.
        assertEquals("Paying by card", text(R.id.label_confirm_booking_payment));
        assertEquals(View.VISIBLE, activity.containerSelectedPayment.getVisibility());
        assertEquals(CommonParams.PAYMENT_METHOD.CREDIT_CARD, activity.draftBooking.getPaymentMethod());
        click(R.id.radiobutton_confirm_booking_payment_method_cash);
        assertEquals(View.GONE, activity.containerSelectedPayment.getVisibility());
        assertEquals(CommonParams.PAYMENT_METHOD.CASH, activity.draftBooking.getPaymentMethod());
    }

    @Test
    public void chosenCardIsKeptAndRefusedAtConfirmWhenExpired() throws Exception {
        chooseCardPaymentAndWaitForCards();
        click(R.id.button_confirm_booking_select_card);
        // Row 1 is the second card in DispatchServer's list for u1, the MASTERCARD whose expiry
        // has passed.
        chooseInList(PaymentManagementActivity.class, 1);
        assertEquals("MASTERCARD **** 5454", text(R.id.button_confirm_booking_select_card));
        assertEquals("tok_mc_5454", activity.draftBooking.getCardToken());
        // The refusal comes from the screen itself: DispatchServer's /bookings does not check card
        // expiry.
        click(R.id.button_confirm_booking);
        assertEquals("The selected card has expired.", alertMessage());
    }
}
