/*
 * On OK, clears the visible flag, normalises the typed code, stores it as the draft's voucher,
 * shows it on the voucher button and asks for a new fare.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

import co.id.charter.android.passenger.R;

/**
 * Voucher dialog OK: the trimmed, upper-case code becomes the draft's voucher and the fare is
 * asked again, since the server prices vouchers.
 */
public class VoucherOkListener implements DialogInterface.OnClickListener {

    private final ConfirmBookingActivity activity;

    private final EditText input;

    public VoucherOkListener(ConfirmBookingActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.voucherDialogVisible = false;
        // For example, " abc12 " becomes "ABC12". Locale.ROOT keeps the case mapping the same
        // whatever the device language.
        String voucher = input.getText().toString().trim().toUpperCase(Locale.ROOT);
        synchronized (activity.draftBooking) {
            // A blank code is stored as null, which drops it from the fare request.
            activity.draftBooking.setVoucher(voucher.isEmpty() ? null : voucher);
        }
        activity.buttonVoucher.setText(voucher.isEmpty()
                ? activity.getLocalizedString(R.string.confirmation_popup_promo_code_title) : voucher);
        activity.requestFareEstimate();
    }
}
