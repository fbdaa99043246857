/*
 * Maps the checked radio button to a payment method and updates the payment label, card button and
 * selected-payment container to match. It then stores the method in the draft, reloads the card
 * display for card payment, and always asks for a new fare.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.widget.RadioGroup;

import com.dorsavia.passenger.constant.CommonParams;

import co.id.charter.android.passenger.R;

/**
 * Cash or card radio. With PayPal enabled the card slot stands for PayPal.
 */
public class PaymentMethodChangeListener implements RadioGroup.OnCheckedChangeListener {

    private final ConfirmBookingActivity activity;

    public PaymentMethodChangeListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        CommonParams.PAYMENT_METHOD method;
        if (checkedId == R.id.radiobutton_confirm_booking_payment_method_cash) {
            method = CommonParams.PAYMENT_METHOD.CASH;
            activity.labelPayment.setText(R.string.new_booking_selected_cash);
            activity.buttonSelectCard.setText(R.string.new_booking_dialog_payment_method_cash);
            // With cash there is no card to choose, so the card button is disabled.
            activity.buttonSelectCard.setEnabled(false);
            activity.containerSelectedPayment.setVisibility(View.GONE);
        } else if (activity.getSettings().isPaypalEnabled()) {
            method = CommonParams.PAYMENT_METHOD.PAYPAL;
            activity.labelPayment.setText(R.string.new_booking_dialog_payment_method_paypal);
            activity.buttonSelectCard.setEnabled(true);
            activity.containerSelectedPayment.setVisibility(View.GONE);
        } else {
            method = CommonParams.PAYMENT_METHOD.CREDIT_CARD;
            activity.labelPayment.setText(R.string.new_booking_selected_card);
            activity.containerSelectedPayment.setVisibility(View.VISIBLE);
        }
        synchronized (activity.draftBooking) {
            activity.draftBooking.setPaymentMethod(method);
        }
        // refreshCreditCard runs only after the draft already holds CREDIT_CARD.
        if (method == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
            activity.refreshCreditCard();
        }
        // Asked on every change, since the payment method is one of the fare request's fields.
        activity.requestFareEstimate();
    }
}
