/*
 * Shows a review screen for a draft ride booking and turns it into a submitted booking. initViews
 * reads the fleet settings and the draft held by BookingManager to set up each widget; onResume
 * refreshes the fare estimate, the cards and the pickup time; onPause writes the draft back. User
 * choices go into the shared draftBooking, which is copied under its own lock before
 * confirmBooking validates it, builds a Booking and submits it. Submitting returns a request id
 * kept in pendingRequestId, and the matching BookingEvent then finishes the activity with the new
 * booking id or re-enables confirming after an error. Fleet, draft and card events refresh the
 * slider limits, the draft reference and the selected card.
 */
package com.dorsavia.passenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.id.charter.android.passenger.R;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.dorsavia.passenger.api.FareApi;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.BookingLocation;
import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.model.FareEstimate;
import com.dorsavia.passenger.model.FleetSettings;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.model.VehicleType;
import com.dorsavia.passenger.util.DateTimeHelper;
import com.dorsavia.passenger.util.ErrorReporter;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitHelper;

import utilslib.DialogHelper;
import utilslib.Logger;

/**
 * Activity responsible for review and confirming the booking. Note that this
 * activity can be left without actually creating the booking, so the draft
 * booking information is kept into {@link #draftBooking} reference.
 */
public class ConfirmBookingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Doubles as the back control, and its label changes with the dropoff mode set in initViews.
     */
    private Button buttonBack;

    private TextView textPickupAddress;

    private View containerDropoff;

    private TextView textDropoffAddress;

    Button buttonPickupTime;

    Button buttonPickupDate;

    TextView labelPayment;

    View containerSelectedPayment;

    Button buttonSelectCard;

    private ImageView iconPayment;

    private View containerPassengerCount;

    private SeekBar sliderPassengerCount;

    TextView textPassengerCount;

    private View containerLuggageCount;

    private SeekBar sliderLuggageCount;

    TextView textLuggageCount;

    private View containerVehicleType;

    private Button buttonVehicleType;

    private ImageView iconVehicleType;

    private View containerNotes;

    Button buttonNotes;

    private View containerVoucher;

    Button buttonVoucher;

    View buttonConfirm;

    private TextView textFooterButton;

    private TextView textPriceEstimate;

    /**
     * Null until a fare estimate is stored; confirmBooking passes it to Booking.create, and in
     * prepaid mode validateBooking and setConfirmEnabled refuse to go on without it.
     */
    FareEstimate fareEstimate = null;

    /**
     * Id of the booking request in flight, or -1 when there is none; it is saved across recreation
     * and matched against incoming BookingEvents.
     */
    int pendingRequestId = -1;

    /**
     * Id returned by the most recent FareApi.requestFare call.
     */
    int fareRequestId = -1;

    /**
     * Upper bounds of the sliders; the minimum fields may be lowered to meet them, so a slider's
     * range is max - min and its progress is count - min.
     */
    private int maxPassengers = 1;

    int minPassengers = 0;

    private int maxLuggage = 1;

    int minLuggage = 0;

    /**
     * Selected pickup time, passed to the booking when it is confirmed.
     */
    Long pickupTime;

    /**
     * Card used for credit card payments; confirmBooking takes its token from here rather than
     * from the draft, and validateBooking rejects a null or expired card.
     */
    private CreditCard selectedCard;

    /**
     * Looked up only when PayPal is enabled, in which case this card radio button is relabelled to
     * stand for PayPal.
     */
    private RadioButton radioCard;

    /**
     * Assigned only when the fleet offers more than one payment method, so it stays null in
     * single-method setups.
     */
    private RadioGroup paymentSelector;

    private View paymentSelectorContainer;

    /**
     * Shared draft that collects the user's choices; reads and writes lock on the object itself,
     * and the reference can be swapped when BookingManager supplies a newer draft.
     */
    volatile Booking draftBooking;

    /**
     * Guards against opening the same dialog twice.
     */
    boolean datePickerVisible = false;

    /**
     * Each flag stops a second dialog of its kind from opening while the first is still up.
     */
    boolean notesDialogVisible = false;

    boolean voucherDialogVisible = false;

    /**
     * Posted to refresh the pickup time display.
     */
    private Runnable refreshRunnable = new PickupTimeRefreshRunnable(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_confirm_booking;
    }

    @Override
    protected int getRootViewId() {
        return R.id.root_layout_confirm_booking_activity;
    }

    /**
     * Runs before onResume: it fixes the slider limits, restores a pending request id, wires every
     * widget from the fleet settings and the draft, and leaves confirm disabled until a price text
     * arrives.
     */
    @Override
    @SuppressLint("WrongViewCast")
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        FleetSettings settings = getSettings();
        DateTimeHelper dh;

        /** Handle passenger count and luggage count slider maximum/minimum */
        Integer maxPass = FleetManager.getInstance(this).getMaxPassengerCount();
        Integer maxLugg = FleetManager.getInstance(this).getMaxLuggageCount();
        // Without a fleet maximum, maxPassengers keeps its field default of 1. When the maximum is
        // below the settings minimum, the minimum drops to the maximum so that max - min is never
        // negative; e.g. a maximum of 0 with a settings minimum of 1 gives a minimum of 0 and a
        // slider range of 0.
        if (maxPass != null) {
            maxPassengers = maxPass;
        }
        if (maxPassengers < getSettings().getMinPassengerCount()) {
            minPassengers = maxPassengers;
        } else {
            minPassengers = getSettings().getMinPassengerCount();
        }
        if (maxLugg != null) {
            maxLuggage = maxLugg;
        }
        if (maxLuggage < getSettings().getMinLuggageCount()) {
            minLuggage = maxLuggage;
        } else {
            minLuggage = getSettings().getMinLuggageCount();
        }

        // Restores the in-flight request id under the same key onSaveInstanceState writes, so a
        // recreated screen keeps showing progress and keeps confirm disabled.
        if (savedInstanceState != null) {
            pendingRequestId = savedInstanceState.getInt("new_booking_request_id", -1);
        }

        /** Initialize UI element references and set click listener */
        buttonBack = (Button) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);
        textPickupAddress = (TextView) findViewById(R.id.text_confirm_booking_pickup_address);
        containerDropoff = findViewById(R.id.container_confirm_booking_dropoff);
        textDropoffAddress = (TextView) findViewById(R.id.text_confirm_booking_dropoff_address);
        buttonPickupTime = (Button) findViewById(R.id.button_confirm_booking_pickup_time);
        buttonPickupDate = (Button) findViewById(R.id.button_confirm_booking_pickup_date);
        labelPayment = (TextView) findViewById(R.id.label_confirm_booking_payment);
        iconPayment = (ImageView) findViewById(R.id.icon_confirm_booking_payment);
        // for payment method selection
        containerSelectedPayment = findViewById(R.id.container_confirm_booking_selected_payment_method);
        buttonSelectCard = (Button) findViewById(R.id.button_confirm_booking_select_card);
        // container with payment method selection
        paymentSelectorContainer = findViewById(R.id.container_confirm_booking_payment_method_selector);
        containerPassengerCount = findViewById(R.id.container_confirm_booking_passenger_count);
        sliderPassengerCount = (SeekBar) findViewById(R.id.slider_confirm_booking_passenger_count);
        textPassengerCount = (TextView) findViewById(R.id.text_confirm_booking_passenger_count);
        containerLuggageCount = findViewById(R.id.container_confirm_booking_luggage_count);
        sliderLuggageCount = (SeekBar) findViewById(R.id.slider_confirm_booking_luggage_count);
        textLuggageCount = (TextView) findViewById(R.id.text_confirm_booking_luggage_count);
        containerVehicleType = findViewById(R.id.container_confirm_booking_vehicle_type);
        buttonVehicleType = (Button) findViewById(R.id.button_confirm_booking_vehicle_type);
        iconVehicleType = (ImageView) findViewById(R.id.icon_confirm_booking_vehicle_type);
        containerNotes = findViewById(R.id.container_confirm_booking_notes);
        buttonNotes = (Button) findViewById(R.id.button_confirm_booking_notes);
        containerVoucher = findViewById(R.id.container_confirm_booking_voucher);
        buttonVoucher = (Button) findViewById(R.id.button_confirm_booking_voucher);
        containerLoadDuration = findViewById(R.id.container_confirm_load_duration);
        buttonLoadDuration = (Button) findViewById(R.id.button_confirm_load_duration);
        buttonConfirm = findViewById(R.id.button_confirm_booking);
        textFooterButton = (TextView) findViewById( R.id.text_confirm_booking_button);
        textPriceEstimate = (TextView) findViewById(R.id.text_confirm_booking_price_estimate);

        // Autofit is optional; if it fails the error is reported and the footer text is simply not
        // resized.
        try {
            AutofitHelper.create(textFooterButton);
        } catch (Exception e) {
            Logger.error("failed to create autofit textview");
            ErrorReporter.report(e, "failed to create autofit textview");
        }

        /** Get draft Booking object for temporary data storage. */
        draftBooking = BookingManager.getInstance(this).getDraftBooking();

        /** Update the addresses from draft booking. */
        if (draftBooking.hasPickupLocation()) {
            // A location without an address text shows "---"; with no location at all the view
            // keeps whatever text the layout gives it.
            BookingLocation address = draftBooking.getPickupLocation();
            String addressString = "---";
            if (address.hasAddress()) {
                addressString = address.getAddress();
            }
            textPickupAddress.setText(addressString);
        }
        if (draftBooking.hasDropoffLocation()) {
            BookingLocation address = draftBooking.getDropoffLocation();
            String addressString = "---";
            if (address.hasAddress()) {
                addressString = address.getAddress();
            }
            textDropoffAddress.setText(addressString);
        }

        /** Dropoff mode required, pickup mode disabled */
        if (settings.getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED) {
            // The back button is labelled with the step it returns to: dropoff when a dropoff is
            // required, pickup otherwise.
            containerDropoff.setVisibility(View.VISIBLE);
            buttonBack.setText(R.string.generic_dropoff);
        } else {
            containerDropoff.setVisibility(View.GONE);
            buttonBack.setText(R.string.generic_pickup);
        }

        /** Handle pickup time, first check that we can store on-demand booking */
        pickupTime = null;
        // pickupTime stays null unless picking up now is allowed, in which case it starts at the
        // minimum pickup time.
        dh = new DateTimeHelper(settings);

        /** Handle pickup time and date. */
        if (dh.isPickupNowAllowed()) {
            /** On-demand booking is possible, set click listener */
            pickupTime = dh.getMinimumPickupTime();
            buttonPickupTime.setEnabled(true);
            buttonPickupTime.setOnClickListener(this);
        } else {
            /** On-demand booking is not possible. */
            buttonPickupTime.setEnabled(false);
        }
        // At first the time button shows the minimum pickup time even when pickupTime is still
        // null.
        String timeFormatted = dh.formatTime(ConfirmBookingActivity.this, dh.getMinimumPickupTime(), true);
        buttonPickupTime.setText(timeFormatted);

        // The date button is hidden and disabled entirely when the fleet does not allow
        // scheduling.
        if (dh.isSchedulingAllowed()) {
            /** Scheduling is possible. */
            buttonPickupDate.setVisibility(View.VISIBLE);
            buttonPickupDate.setOnClickListener(this);
            buttonPickupDate.setEnabled(true);
            String formatted = dh.formatDate(ConfirmBookingActivity.this, pickupTime, true);
            buttonPickupDate.setText(formatted);
        } else {
            /** Scheduling is not possible. */
            buttonPickupDate.setEnabled(false);
            buttonPickupDate.setVisibility(View.GONE);
        }

        /**
         * This is the default setting, if user has selection it will override
         * this
         */
        CommonParams.PAYMENT_METHOD pm = resolvePaymentMethod(settings);
        // Sets the payment widgets for the method resolved from the draft or the fleet default;
        // only the credit card case gets a click listener here, and unknown values are shown as
        // cash.
        switch (pm) {
            case CASH:
                labelPayment.setText(R.string.new_booking_selected_cash);
                buttonSelectCard.setText(R.string.new_booking_dialog_payment_method_cash);
                buttonSelectCard.setEnabled(false);
                containerSelectedPayment.setVisibility(View.GONE);
                break;
            case CREDIT_CARD:
                labelPayment.setText(R.string.new_booking_selected_card);
                buttonSelectCard.setEnabled(true);
                buttonSelectCard.setOnClickListener(this);
                containerSelectedPayment.setVisibility(View.VISIBLE);
                break;
            // PayPal keeps the card button enabled but hides the selected payment row.
            case PAYPAL:
                labelPayment.setText(R.string.new_booking_dialog_payment_method_paypal);
                buttonSelectCard.setEnabled(true);
                containerSelectedPayment.setVisibility(View.GONE);
                break;
            default:
                labelPayment.setText(R.string.new_booking_selected_cash);
                buttonSelectCard.setText(R.string.new_booking_dialog_payment_method_cash);
                buttonSelectCard.setEnabled(false);
                containerSelectedPayment.setVisibility(View.GONE);
                break;
        }

        // With PayPal enabled, the card radio button becomes the PayPal choice, so a check on it
        // later means PayPal.
        if (getSettings().isPaypalEnabled()) {
            radioCard = (RadioButton) findViewById(R.id.radiobutton_confirm_booking_payment_method_card);
            radioCard.setText(R.string.new_booking_dialog_payment_method_paypal);
        }

        // With a single payment method there is nothing to choose, and the selected payment row is
        // shown only when that method is not cash or PayPal.
        if (settings.getPaymentMethodCount() == 1) {
            /**
             * Only one payment method is allowed, so the selector is hidden.
             */
            paymentSelectorContainer.setVisibility(View.GONE);
            if (settings.isCashEnabled() || settings.isPaypalEnabled()) {
                /**
                 * The selected payment row is only shown for card payments.
                 */
                containerSelectedPayment.setVisibility(View.GONE);
            } else {
                containerSelectedPayment.setVisibility(View.VISIBLE);
            }
        } else {
            /** There were several payment methods */
            paymentSelectorContainer.setVisibility(View.VISIBLE);

            // With several methods the card button is wired but starts disabled; for cash it stays
            // disabled, and for cards refreshCreditCard below enables it.
            buttonSelectCard.setOnClickListener(this);
            buttonSelectCard.setEnabled(false);

            paymentSelector = (RadioGroup) findViewById(R.id.radiogroup_confirm_booking_payment_method_selector);
            if (CommonParams.PAYMENT_METHOD.CASH.equals(pm)) {
                /** Cash was resolved, so check the cash button */
                paymentSelector.check(R.id.radiobutton_confirm_booking_payment_method_cash);
                // Cash is written to the draft again here even though resolvePaymentMethod already
                // stored it when the draft had no method.
                synchronized (draftBooking) {
                    draftBooking.setPaymentMethod(CommonParams.PAYMENT_METHOD.CASH);
                }
                labelPayment.setText(R.string.new_booking_selected_cash);
                buttonSelectCard.setText(R.string.new_booking_dialog_payment_method_cash);
                buttonSelectCard.setEnabled(false);
                containerSelectedPayment.setVisibility(View.GONE);
            } else {
                // Anything other than cash checks the card radio button, which means PayPal when
                // PayPal is enabled.
                paymentSelector.check(R.id.radiobutton_confirm_booking_payment_method_card);
            }

            /**
             * Click listener has to be after setting inital checked radio button,
             * otherwise it gets fired.
             */
            paymentSelector.setOnCheckedChangeListener(new PaymentMethodChangeListener(this));
        }

        // Only a resolved credit card method loads the stored or default card into the payment
        // row.
        if (CommonParams.PAYMENT_METHOD.CREDIT_CARD.equals(pm)) {
            refreshCreditCard();
        }

        /** Set sliders initial values and set event listeners */
        refreshSliders();
        // The listeners are attached after refreshSliders sets the first progress values, so that
        // first setup does not reach them.
        sliderLuggageCount.setOnSeekBarChangeListener(new LuggageCountChangeListener(this));
        sliderPassengerCount.setOnSeekBarChangeListener(new PassengerCountChangeListener(this));

        // When notes are enabled, the button shows the stored note or, without one, the editor
        // title as a prompt.
        if (!settings.isNotesEnabled()) {
            containerNotes.setVisibility(View.GONE);
        } else {
            containerNotes.setVisibility(View.VISIBLE);
            buttonNotes.setEnabled(true);
            if (draftBooking.hasNotes()) {
                buttonNotes.setText(draftBooking.getNotes());
            } else {
                buttonNotes.setText(getLocalizedString(R.string.new_booking_dialog_notes_editor_title));
            }
            buttonNotes.setOnClickListener(this);
        }

        // A stored voucher replaces the button text; without one the layout text stays.
        if (settings.isVoucherEnabled()) {
            buttonVoucher.setEnabled(true);
            containerVoucher.setVisibility(View.VISIBLE);
            buttonVoucher.setOnClickListener(this);
            if (draftBooking.hasVoucher()) {
                buttonVoucher.setText(draftBooking.getVoucher());
            }
        } else {
            buttonVoucher.setEnabled(false);
            containerVoucher.setVisibility(View.GONE);
        }

        // The stored load duration is in seconds and is shown as minutes and seconds; e.g. 125
        // seconds gives 2 minutes, 125 - 120 = 5 seconds, and "02:05".
        if (settings.isLoadDurationEnabled()) {
            Logger.debug("Load duration enabled");
            buttonLoadDuration.setEnabled(true);
            containerLoadDuration.setVisibility(View.VISIBLE);
            buttonLoadDuration.setOnClickListener(new LoadDurationClickListener(this));

            if (draftBooking.hasLoadDuration()) {
                int seconds = draftBooking.getLoadDuration();
                int minutes = seconds / 60;
                seconds = seconds - minutes * 60;
                String formatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                buttonLoadDuration.setText(formatted);
            } else {
                buttonLoadDuration.setText("00:00");
            }
        } else {
            buttonLoadDuration.setEnabled(false);
            containerLoadDuration.setVisibility(View.GONE);
        }

        /** Initialize UI */
        updatePriceText(null);

        // updatePriceText(null) has already disabled confirm, and it stays disabled until a
        // non-empty price text or setConfirmEnabled(true) turns it on.
        buttonConfirm.setVisibility(View.VISIBLE);
        buttonConfirm.setOnClickListener(this);
        buttonConfirm.setEnabled(false);

        // Queues a DelayedUpdateRunnable on the activity handler two seconds after setup.
        getHandler().postDelayed(new DelayedUpdateRunnable(this), 2000);
    }

    /**
     * Runs after initViews and again after each return from another screen, so the estimate, the
     * card list and the pickup time are refreshed every time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug("[CONFIRM BOOKING ACTIVITY] onResume called mPendingConfirmBookingRequestId="
                + Integer.toString(pendingRequestId));

        /** This shouldn't really ever occur */
        if (UserAccountManager.getInstance(this).getUserAccount() == null) {
            // Without a logged-in account nothing here can work, so the screen closes before any
            // other step runs.
            Logger.debug("user logged out");
            finish();
            return;
        }

        /** Show progress while a booking request is pending */
        if (pendingRequestId != -1) {
            // A request restored from saved state or still open from before the pause keeps the
            // progress indicator up.
            showProgress();
        } else {
            hideProgress();
        }

        /**
         * Keep the confirm button disabled while a booking request is pending.
         */
        if (pendingRequestId != -1) {
            // This runs before requestFareEstimate, which disables confirm once more on its own.
            setConfirmEnabled(false);
        }

        /** Refresh the fare estimate. */
        requestFareEstimate();

        // Cards are fetched only for card payments without PayPal, since the card radio button
        // stands for PayPal otherwise.
        if (getSettings().isCreditCardEnabled()) {
            if (!getSettings().isPaypalEnabled()) {
                /** Fetch user credit cards */
                Logger.debug("requesting creditcards");
                UserAccount ua = UserAccountManager.getInstance(this).getUserAccount();
                FleetSettings settings = FleetManager.getInstance(this).getSettings();
                CardManager.getInstance(this, ua.getUserId()).requestCards(settings, ua);
            }
        }

        /**
         * If pickup time is set to some past moment, set it forward to now.
         */
        DateTimeHelper dh = new DateTimeHelper(getSettings());

        // A scheduled time that has passed while the screen was away is moved up to the minimum;
        // e.g. a stored 10:00 with a minimum of 10:05 becomes 10:05, while a null pickupTime is
        // left as it is.
        if (pickupTime != null && pickupTime < dh.getMinimumPickupTime()) {
            pickupTime = dh.getMinimumPickupTime();
        }
        refreshPickupDateTime();

        // The refresh is posted only when the fleet's time display level is above 5, with a delay
        // of one minute minus 10 ms (59,990 ms).
        if (getSettings().getTimeDisplayLevel() > 5) {
            getHandler().postDelayed(refreshRunnable, TimeUnit.MINUTES.toMillis(1) - 10);
        }
    }

    /**
     * Saves the draft so the choices survive leaving the screen, and removes the refresh callback
     * that onResume may have posted so it does not run while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (draftBooking != null) {
            synchronized (draftBooking) {
                BookingManager.getInstance(this).saveDraftBooking(draftBooking);
            }
        }
        getHandler().removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug("");
        super.onSaveInstanceState(outState);
        // Stored under the key initViews reads back, so a pending request survives the activity
        // being recreated.
        outState.putInt("new_booking_request_id", pendingRequestId);
    }

    /**
     * Handles the card selector (request codes 533 and 534) and the vehicle type selector (535);
     * other request codes and cancelled results change nothing.
     */
    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("");
        switch (requestCode) {
            case 533:
            case 534: {
                // The card is looked up from the returned token; only a card that is found updates
                // the button, the icon and the draft's token.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("ac_token")) {
                    String selectedToken = data.getStringExtra("ac_token");
                    UserAccount ua = UserAccountManager.getInstance(this).getUserAccount();
                    if (ua != null) {
                        selectedCard = CardManager.getInstance(this, ua.getUserId()).getCard(selectedToken, ua.getUserId());
                    }
                    if (selectedCard != null) {
                        buttonSelectCard.setText(selectedCard.getDisplayName());
                        iconPayment.setImageDrawable(getResources().getDrawable(selectedCard.getIconResId()));
                        if (draftBooking != null) {
                            synchronized (draftBooking) {
                                draftBooking.setCardToken(selectedCard.getToken());
                            }
                        }
                    }
                }
                break;
            }

            case 535: {
                if (resultCode == RESULT_OK) {
                    // An empty or unknown vehicle type id clears the draft's vehicle type, and the
                    // widgets are updated only for a type that is found.
                    if (data != null && data.hasExtra("vt_id")) {
                        String vtId = data.getStringExtra("vt_id");
                        synchronized (draftBooking) {
                            FleetManager fleetManager = FleetManager.getInstance(ConfirmBookingActivity.this);
                            VehicleType vt = null;
                            if (!TextUtils.isEmpty(vtId) && fleetManager.hasVehicleType(vtId)) {
                                vt = fleetManager.getVehicleType(vtId);
                            }
                            draftBooking.setVehicleType(vt);
                            if (vt != null) {

                                /** Update vehicle type and related icon */
                                boolean any = "any".equals(vt.getId());
                                // The "any" type has no fixed limits, so the passenger and luggage
                                // counts are left alone for it.
                                if (any) {
                                    buttonVehicleType.setText(getLocalizedString(R.string.any_vehicle));
                                } else {
                                    buttonVehicleType.setText(vt.getName());
                                    iconVehicleType.setImageDrawable(getSettings().getVehicleTypeIcon(vt.getId()));
                                }

                                /**
                                 * Check that passenger count holds, reduce it if vehicle
                                 * type does not support current number.
                                 */
                                if (!any) {
                                    // Caps the passenger count to the new type. A type without a
                                    // passenger limit forces the count to 0; otherwise a count
                                    // above the limit drops to it, e.g. a limit of 4 with 6
                                    // selected gives 4 and slider progress 4 - minPassengers.
                                    Integer passCount = draftBooking.getPassengerCount();
                                    if (passCount == null) {
                                        passCount = FleetManager.getInstance(ConfirmBookingActivity.this).getDefaultPassengerCount();
                                    }
                                    boolean adjust = false;
                                    // adjust is true only when the value actually changes, so the
                                    // draft and the widgets are left alone otherwise.
                                    if (!vt.hasPassengerLimit()) {
                                        adjust = passCount != 0;
                                        passCount = 0;
                                    } else if (vt.getPassengerLimit() < passCount) {
                                        passCount = vt.getPassengerLimit();
                                        adjust = true;
                                    }
                                    if (adjust) {
                                        draftBooking.setPassengerCount(passCount);
                                        textPassengerCount
                                                .setText(passCount.toString());
                                        sliderPassengerCount.setProgress(passCount - minPassengers);
                                    }
                                }

                                /**
                                 * Check that luggage count holds, reduce it if vehicle
                                 * type does not support current number.
                                 */
                                if (!any) {
                                    // Same capping for luggage, written the other way round:
                                    // adjust starts true and is cleared when no change is needed,
                                    // e.g. a limit of 2 with 3 bags gives 2, while 1 bag with a
                                    // limit of 2 stays as it is.
                                    Integer luggageCount = draftBooking.getLuggageCount();
                                    if (luggageCount == null) {
                                        luggageCount = FleetManager.getInstance(ConfirmBookingActivity.this).getDefaultLuggageCount();
                                    }
                                    boolean adjust = true;
                                    if (!vt.hasLuggageLimit()) {
                                        if (luggageCount == 0) {
                                            adjust = false;
                                        }
                                        luggageCount = 0;
                                    } else if (vt.getLuggageLimit() < luggageCount) {
                                        luggageCount = vt.getLuggageLimit();
                                    } else {
                                        adjust = false;
                                    }
                                    if (adjust) {
                                        draftBooking.setLuggageCount(luggageCount);
                                        textLuggageCount.setText(luggageCount.toString());
                                        sliderLuggageCount.setProgress(luggageCount - minLuggage);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * The system back key goes through the same check as the on-screen back button, so a pending
     * request blocks leaving either way.
     */
    @Override
    public void onBackPressed() {
        onCancelBooking();
    }

    /**
     * Every button that gets this activity as its listener is handled here; unknown views are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm_booking:
                confirmBooking();
                break;
            /** Handles back button press */
            case R.id.button_back:
                onCancelBooking();
                break;
            /** Launches the time picker dialog */
            case R.id.button_confirm_booking_pickup_time:
                showTimePicker();
                break;
            /** Launches the date picker */
            case R.id.button_confirm_booking_pickup_date:
                showDatePicker();
                break;
            /** Handles click on credit card button */
            case R.id.button_confirm_booking_select_card:
                // Uses request code 534, which onActivityResult reads as a chosen card token.
                Intent paymentSelector = new Intent(ConfirmBookingActivity.this, PaymentManagementActivity.class);
                startActivityForResult(paymentSelector, 534);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.button_confirm_booking_vehicle_type:
                Intent vehicleTypeIntent = new Intent(ConfirmBookingActivity.this,
                        VehicleTypeSelectorActivity.class);
                startActivityForResult(vehicleTypeIntent, 535);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.button_confirm_booking_notes:
                showNotesDialog();
                break;
            case R.id.button_confirm_booking_voucher:
                showVoucherDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Either uses the value from {@link #draftBooking} or the fleet default,
     * which is then stored to the draft booking.
     */
    private CommonParams.PAYMENT_METHOD resolvePaymentMethod(FleetSettings settings) {
        // Starts from the fleet default and lets a method already in the draft win; when the draft
        // has none, the default is stored and the draft saved at once, so later screens see the
        // same method.
        CommonParams.PAYMENT_METHOD ret = settings.getDefaultPaymentMethod();
        synchronized (draftBooking) {
            if (draftBooking.hasPaymentMethod()) {
                ret = draftBooking.getPaymentMethod();
            } else {
                draftBooking.setPaymentMethod(ret);
                BookingManager.getInstance(this).saveDraftBooking(draftBooking);
            }
        }
        return ret;
    }

    /**
     * Called when user presses ok to make the booking
     */
    private void confirmBooking() {
        // Works on a copy of the draft so that later changes to the shared draft cannot alter the
        // booking while it is being built; submission only starts the request, and the result
        // arrives as a BookingEvent.
        FleetSettings settings = getSettings();

        /** Local copy of the draft booking */
        Booking b;
        synchronized (draftBooking) {
            b = draftBooking.copy();
        }

        /** Card token is only passed for credit card payments. */
        String cardToken = null;
        // Other payment methods, or a card payment without a selected card, pass a null token;
        // validateBooking stops the second case before anything is submitted.
        if (b.hasPaymentMethod()) {
            if (CommonParams.PAYMENT_METHOD.CREDIT_CARD.equals(b.getPaymentMethod())) {
                if (selectedCard != null) {
                    cardToken = selectedCard.getToken();
                }
            }
        }

        /** Add vehicle type identifier */
        VehicleType vt = null;
        // The vehicle type is sent only when vehicle types are enabled, and "any" is sent as null,
        // meaning no specific type.
        if (settings.isVehicleTypeEnabled()) {
            if (b.hasVehicleType()) {
                vt = b.getVehicleType();
            }
            if (vt != null) {
                if ("any".equals(vt.getId())) {
                    vt = null;
                }
            }
        }

        /* Voucher */
        String voucher = null;
        if (b.hasVoucher()) {
            voucher = b.getVoucher();
        }

        /**
         * Prepaid card and PayPal bookings start in the draft phase.
         */
        Booking.PHASE initialPhase = Booking.PHASE.INCOMING;
        // In prepaid mode, card and PayPal bookings start in DRAFT, while every other combination
        // starts in INCOMING.
        if (CommonParams.PAYMENT_MODE.PREPAID.equals(settings.getPaymentMode()) && CommonParams.PAYMENT_METHOD.CREDIT_CARD.equals(b.getPaymentMethod())) {
            initialPhase = Booking.PHASE.DRAFT;
        }

        if (CommonParams.PAYMENT_MODE.PREPAID.equals(settings.getPaymentMode()) && CommonParams.PAYMENT_METHOD.PAYPAL.equals(b.getPaymentMethod())) {
            initialPhase = Booking.PHASE.DRAFT;
        }

        /** Validate booking object */
        int validationError = validateBooking();
        // validateBooking returns -1 when valid or a string resource id to show; it reads the
        // shared draft and selectedCard rather than the copy.
        if (validationError != -1) {
            AlertMessage alert = new AlertMessage(getLocalizedString(R.string.dialog_error_title), getLocalizedString(validationError), true, -1, -1);
            AppController.getInstance().showAlert(alert);
            return;
        }

        /**
         * Create the booking object and start processing, includes optional
         * DRAFT REQUEST phase.
         */
        Booking bNew = Booking.create(settings, b.getPickupLocation(), b.getDropoffLocation(), pickupTime, b.getPaymentMethod(), cardToken, fareEstimate, b.getPassengerCount(), b.getLuggageCount(), initialPhase, vt, b.getNotes(), voucher);
        // A null from Booking.create only logs and returns, leaving confirm enabled and no request
        // pending.
        if (bNew == null) {
            Logger.error("implementation error");
            return;
        }
        // A result of -1 leaves the buttons and progress as they were; any other id disables
        // confirming until the matching BookingEvent arrives.
        pendingRequestId = BookingManager.getInstance(ConfirmBookingActivity.this).submitBooking(bNew);
        if (pendingRequestId != -1) {
            setConfirmEnabled(false);
            showProgress();
        }
        /**
         * Look for new booking event which will indicate successful completion.
         */
    }

    /**
     * Shows pickupTime, or the minimum pickup time when none is set, and redoes the enabled and
     * visible states; it sets no click listeners, so the ones from initViews stay as they are.
     */
    final void refreshPickupDateTime() {

        DateTimeHelper dh = new DateTimeHelper(getSettings());
        long now;
        if (pickupTime != null) {
            now = pickupTime;
        } else {
            now = dh.getMinimumPickupTime();
        }

        /** Handle pickup time and date. */
        if (dh.isPickupNowAllowed()) {
            /** Can pickup now */
            buttonPickupTime.setEnabled(true);

        } else {
            /** Can not pickup now */
            buttonPickupTime.setEnabled(false);
        }
        String timeFormatted = dh.formatTime(ConfirmBookingActivity.this, now, true);
        buttonPickupTime.setText(timeFormatted);

        // The date shown follows the same chosen time, so a scheduled day stays on the button.
        if (dh.isSchedulingAllowed()) {
            /** Scheduling is possible. */
            buttonPickupDate.setVisibility(View.VISIBLE);
            buttonPickupDate.setEnabled(true);
            String dateFormatted = dh.formatDate(ConfirmBookingActivity.this, now, true);
            buttonPickupDate.setText(dateFormatted);
        } else {
            /** Preferences prevent scheduling. */
            buttonPickupDate.setEnabled(false);
            buttonPickupDate.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the passenger count, luggage count and vehicle type widgets,
     * keeping the counts within the current minimum and maximum.
     */
    private void refreshSliders() {
        // Clamps the draft's passenger and luggage counts into the current min..max, writes the
        // clamped values back to the draft, and shows the draft's or the default vehicle type; the
        // AppEvent handler calls it again after fleet changes.
        Integer luggageCount = null;
        // Refreshes the fleet data first so the defaults and vehicle types used below are current.
        FleetManager.getInstance(this).refresh();

        /** Accommodate group passenger count */
        if (!getSettings().isPassengerCountEnabled()) {
            containerPassengerCount.setVisibility(View.GONE);
        } else {
            containerPassengerCount.setVisibility(View.VISIBLE);
            // The slider runs from 0 to max - min; e.g. min 1 and max 4 give a slider max of 3,
            // and 3 passengers give progress 2.
            sliderPassengerCount.setMax(maxPassengers - minPassengers);

            Integer passCount = null;
            synchronized (draftBooking) {
                if (draftBooking.hasPassengerCount()) {
                    passCount = draftBooking.getPassengerCount();
                }
                if (passCount == null) {
                    passCount = FleetManager.getInstance(this).getDefaultPassengerCount();
                }
                /** Boundary condition between old and new user accounts */
                if (passCount > maxPassengers) {
                    passCount = maxPassengers;
                }
                if (passCount < minPassengers) {
                    passCount = minPassengers;
                }
                // A draft count outside the bounds is corrected, e.g. 7 with a maximum of 4 is
                // stored as 4, so the draft and slider agree.
                draftBooking.setPassengerCount(passCount);
            }
            sliderPassengerCount.setProgress(passCount - minPassengers);
            textPassengerCount.setText(Integer.toString(passCount));
        }

        /** Accommodate group luggage count */
        if (!getSettings().isLuggageCountEnabled()) {
            containerLuggageCount.setVisibility(View.GONE);
        } else {
            containerLuggageCount.setVisibility(View.VISIBLE);

            // Luggage follows the same pattern: draft value, then the fleet default, then clamping
            // to min..max.
            sliderLuggageCount.setMax(maxLuggage - minLuggage);

            synchronized (draftBooking) {
                if (draftBooking.hasLuggageCount()) {
                    luggageCount = draftBooking.getLuggageCount();
                }

                if (luggageCount == null) {
                    luggageCount = FleetManager.getInstance(this).getDefaultLuggageCount();
                }
                /** Boundary condition between old and new user accounts */
                if (luggageCount > maxLuggage) {
                    luggageCount = maxLuggage;
                }
                if (luggageCount < minLuggage) {
                    luggageCount = minLuggage;
                }

                draftBooking.setLuggageCount(luggageCount);
            }
            sliderLuggageCount.setProgress(luggageCount - minLuggage);
            textLuggageCount.setText(Integer.toString(luggageCount));
        }

        /** Accommodate vehicle types */
        if (!FleetManager.getInstance(this).hasVehicleTypes()) {
            // Without vehicle types the row is hidden and the draft's type is left as it is.
            containerVehicleType.setVisibility(View.GONE);
        } else {

            containerVehicleType.setVisibility(View.VISIBLE);
            buttonVehicleType.setOnClickListener(this);
            buttonVehicleType.setEnabled(true);
            // The draft's type overrides the fleet default; if both are null the button text is
            // cleared.
            VehicleType vt = FleetManager.getInstance(this).getDefaultVehicleType();

            synchronized (draftBooking) {
                if (draftBooking != null) {
                    if (draftBooking.hasVehicleType()) {
                        vt = draftBooking.getVehicleType();
                    }
                }
            }

            if (vt != null) {
                if ("any".equals(vt.getId())) {
                    buttonVehicleType.setText(getLocalizedString(R.string.any_vehicle));
                } else {
                    buttonVehicleType.setText(vt.getName());
                    try {
                        if (getSettings().getVehicleTypeIcon(vt.getId()) != null) {
                            iconVehicleType.setImageDrawable(getSettings().getVehicleTypeIcon(vt.getId()));
                        }
                    } catch (NullPointerException e) {
                        // If looking up the icon throws a NullPointerException, a generic car icon
                        // is shown instead.
                        Logger.debug("[CONFIRMBOOKINGACTIVY] error settings the drawable icons in updateGuiWidgetsAccordingToVehicleTypes",
                                e);
                        iconVehicleType
                                .setImageResource(R.drawable.map_droplet_with_cab_blue);
                    }
                }
            } else {
                Logger.error("error in vehicle type handling");
                buttonVehicleType.setText("");
            }
        }
    }

    /**
     * This method changes vehicle type automatically, adjust luggage and passenger
     * count such that vehicle type will still be valid.
     *
     * @param lowerLuggage true to lower the luggage count, false to lower the
     *                     passenger count until some vehicle type fits
     */
    private void adjustVehicleSelection(boolean lowerLuggage) {

        // Does nothing when the current or default type is "any", when no type exists at all, or
        // when the current type already fits both counts.
        VehicleType vt = null;
        synchronized (draftBooking) {

            if (draftBooking.hasVehicleType()) {
                vt = draftBooking.getVehicleType();
            }

            if (vt == null) {
                vt = FleetManager.getInstance(this).getDefaultVehicleType();
            }

            if (vt == null) {
                Logger.error("no vehicles in the fleet");
                return;
            }

            if ("any".equals(vt.getId())) {
                return;
            }

            /** Check that passenger count holds */
            boolean adjusted = false;
            // Only the first failing limit is checked, but once adjusting begins each candidate is
            // tested against both counts.
            if (vt.hasPassengerLimit() && vt.getPassengerLimit() < draftBooking.getPassengerCount()) {
                adjusted = true;
            } else if (vt.hasLuggageLimit() &&
                    vt.getLuggageLimit() < draftBooking.getLuggageCount()) {
                adjusted = true;
            }

            if (adjusted) {
                /**
                 * Diminish luggage count by one and see if that solves vehicle
                 * selection
                 */
                List<VehicleType> vts = FleetManager.getInstance(this).getVehicleTypes();

                // Tries at most one round per vehicle type; e.g. with 3 types, up to 3 rounds run,
                // and each failed round lowers one count by one.
                boolean found = false;
                int rounds = vts.size();
                while (!found && rounds > 0) {
                    Logger.debug("iteration round " + rounds);
                    for (VehicleType v : vts) {
                        // Types without a passenger or luggage limit are skipped, so only types
                        // with both limits can be chosen here.
                        if (!v.hasPassengerLimit()
                                || v.getPassengerLimit() < draftBooking.getPassengerCount()) {
                            continue;
                        }
                        if (!v.hasLuggageLimit() || v.getLuggageLimit() < draftBooking.getLuggageCount()) {
                            continue;
                        }

                        // The first fitting type in list order wins and is stored in the draft.
                        buttonVehicleType.setText(v.getName());
                        draftBooking.setVehicleType(v);

                        found = true;
                        break;
                    }

                    /** Decrement the value for one additional try */
                    if (!found) {
                        // lowerLuggage selects which count is lowered by one per failed round:
                        // luggage when true, passengers when false.
                        if (lowerLuggage) {
                            Integer luggageNew = draftBooking.getLuggageCount() - 1;
                            draftBooking.setLuggageCount(luggageNew);
                            textLuggageCount.setText(luggageNew.toString());
                            sliderLuggageCount.setProgress(luggageNew);
                        } else {
                            Integer passengerNew = draftBooking.getPassengerCount() - 1;
                            draftBooking.setPassengerCount(passengerNew);
                            textPassengerCount.setText(passengerNew.toString());
                            sliderPassengerCount.setProgress(passengerNew);
                        }
                    }

                    // When the rounds run out without a match, the lowered counts stay in the
                    // draft and its vehicle type is left unchanged.
                    rounds -= 1;
                }
            }
        }
    }

    /**
     * This method looks at selected parameters and informs the user if there are
     * some invalid settings.
     *
     * @return -1 if everything is ok, otherwise resource id of the error string
     */
    private int validateBooking() {

        // The checks run in order and the first failure is returned: card selection and expiry,
        // then a fare estimate for prepaid bookings with a required dropoff, then a vehicle type
        // when the fleet has any.
        synchronized (draftBooking) {
            // selectedCard is checked instead of the draft's card token, so the card shown on
            // screen is the one that counts.
            if (draftBooking.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
                if (selectedCard == null) {
                    return R.string.payment_message_select_or_add_card;
                } else if (selectedCard.isExpired()) {
                    return R.string.payment_message_selected_card_expired;
                }
            }

            /**
             * Check that fare estimation was ready if it was required.
             */
            if (getSettings().getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED) {
                if (getSettings().getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID) {
                    if (fareEstimate == null) {
                        return R.string.confirmation_error_calculating_fare;
                    }
                }
            }

            // A vehicle type is required only when the fleet defines vehicle types.
            if (!draftBooking.hasVehicleType()
                    && FleetManager.getInstance(this).hasVehicleTypes()) {
                return R.string.new_booking_dialog_error_failed_to_find_vehicle;
            }

            return -1;
        }
    }

    /**
     * Fires the time picker dialog
     */
    private void showTimePicker() {
        // Unlike the date picker, this dialog has no visibility flag, so repeated taps can open it
        // more than once.
        TimePickerBuilder tpb = new TimePickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.MyCustomBetterPickerTheme);
        tpb.show();
        // The handler is added after show(); the chosen time reaches PickupTimeSetHandler.
        tpb.addTimePickerDialogHandler(new PickupTimeSetHandler(this));
    }

    /**
     * Showing the date picker dialog for scheduling bookings in future
     */
    private void showDatePicker() {
        // Nothing in this method clears the flag, so until it is reset later taps only log a
        // warning.
        if (datePickerVisible) {
            Logger.warn("date picker dialog already visible");
            return;
        }
        datePickerVisible = true;

        // Without a chosen pickup time the picker opens on the minimum pickup time's day.
        DateTimeHelper dh = new DateTimeHelper(getSettings());
        Calendar calPickup = Calendar.getInstance();
        calPickup.setTimeInMillis(pickupTime != null ? pickupTime : dh.getMinimumPickupTime());
        int day = calPickup.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based and is passed unchanged, as the picker's newInstance takes
        // it.
        int month = calPickup.get(Calendar.MONTH);
        int year = calPickup.get(Calendar.YEAR);

        final CalendarDatePickerDialog dpd = CalendarDatePickerDialog.newInstance(
                new PickupDateSetListener(ConfirmBookingActivity.this), year, month, day);
        dpd.show(getSupportFragmentManager(), "fragment_date_picker_name");
    }

    /**
     * Loads the selected credit card and updates the payment button.
     */
    final void refreshCreditCard() {
        /**
         * Use the card stored in the draft booking, otherwise the default card
         */
        String userId = UserAccountManager.getInstance(ConfirmBookingActivity.this).getUserAccount().getUserId();
        // Looks up the card by the draft's token first, then falls back to the user's default only
        // if selectedCard is still null; a card chosen earlier therefore stays when the draft has
        // no token. It reads the current account without a null check.
        if (draftBooking != null) {
            synchronized (draftBooking) {
                if (draftBooking.hasCardToken()) {
                    selectedCard = CardManager.getInstance(ConfirmBookingActivity.this,
                            userId).getCard(draftBooking.getCardToken(),
                            userId);
                }
            }
        }
        if (selectedCard == null) {
            selectedCard = CardManager.getInstance(ConfirmBookingActivity.this,
                    userId).getDefaultCard(userId);
        }
        // With no card at all the button invites the user to add one and shows a generic card
        // icon.
        if (selectedCard != null) {
            buttonSelectCard.setText(selectedCard.getDisplayName());
            iconPayment.setImageDrawable(getResources().getDrawable(
                    selectedCard.getIconResId()));
        } else {
            buttonSelectCard.setText(getLocalizedString(R.string.generic_click_here_to_add_new));
            iconPayment.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_credit_card_generic_black));
        }
        // The card button ends up enabled whatever card was found, so the user can always open the
        // card selector from here.
        buttonSelectCard.setEnabled(true);
    }

    /**
     * Shows a dialog for user to add some details to the booking request.
     */
    private void showNotesDialog() {
        // The flag is set before the dialog is built so a quick second tap is ignored; the
        // listeners receive this activity and the input view.
        if (notesDialogVisible) {
            Logger.warn("notes dialog already visible");
            return;
        } else {
            notesDialogVisible = true;
        }

        /** Create view for input */
        EditText userInput = new EditText(this);
        // The editor starts with the stored note so an existing note can be edited rather than
        // retyped.
        userInput.setHint(R.string.editor_message_hint);
        synchronized (draftBooking) {
            if (draftBooking.hasNotes()) {
                userInput.setText(draftBooking.getNotes());
            }
        }

        NotesOkListener okListener = new NotesOkListener(this, userInput);
        NotesCancelListener cancelListener = new NotesCancelListener(this, userInput);

        // DialogHelper builds the dialog around the input view; results go to NotesOkListener or
        // NotesCancelListener.
        DialogHelper.showInputDialog(this, getLocalizedString(R.string.new_booking_dialog_notes), null,
                userInput, true, R.drawable.ic_notebook, getLocalizedString(R.string.button_ok),
                okListener, getLocalizedString(R.string.button_cancel), cancelListener);

    }

    /**
     * Shows a voucher input dialog, guarded like the notes dialog, and prefilled with any stored
     * voucher.
     */
    private void showVoucherDialog() {
        Logger.debug("[CONFIRM BOOKING ACTIVITY] askAndValidateVoucher called");
        if (voucherDialogVisible) {
            Logger.warn("[CONFIRM BOOKING ACTIVITY] voucher dialog already visible");
            return;
        }
        voucherDialogVisible = true;

        /* Create view for input */
        final EditText userInput = new EditText(this);
        // The keyboard starts in capital letters for voucher codes.
        userInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        synchronized (draftBooking) {
            if (draftBooking.hasVoucher()) {
                userInput.setText(draftBooking.getVoucher());
            }
        }
        VoucherOkListener okListener = new VoucherOkListener(this, userInput);
        VoucherCancelListener cancelListener = new VoucherCancelListener(this, userInput);

        DialogHelper.showInputDialog(this,
                getLocalizedString(R.string.confirmation_popup_promo_code_title), null,
                userInput, true, R.drawable.ic_voucher, getLocalizedString(R.string.button_ok),
                okListener, getLocalizedString(R.string.button_cancel), cancelListener);
    }

    /**
     * Enables or disables the controls a user may touch while no booking request is pending; the
     * card button is enabled only for card payments, and the voucher button follows the flag
     * directly.
     */
    void setConfirmEnabled(boolean enabled) {
        if (enabled) {
            if (draftBooking.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
                buttonSelectCard.setEnabled(true);
            } else {
                buttonSelectCard.setEnabled(false);
            }
        } else {
            buttonSelectCard.setEnabled(false);
        }
        buttonVoucher.setEnabled(enabled);

        // In prepaid mode with a dropoff that is not disabled, confirm stays off while there is no
        // fare estimate; e.g. setConfirmEnabled(true) with a null estimate still leaves it
        // disabled.
        if (enabled && getSettings().getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID) {
            if (getSettings().getDropoffMode() != CommonParams.DROPOFF_MODE.DISABLED) {
                if (fareEstimate == null) {
                    buttonConfirm.setEnabled(false);
                    return;
                }
            }
        }
        buttonConfirm.setEnabled(enabled);
    }

    /**
     * Requests a fare estimate when the dropoff is required.
     */
    final void requestFareEstimate() {
        // Runs only when a dropoff is required; otherwise there is no route to price and only a
        // debug line is logged.
        if (getSettings().getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED) {
            Booking b;
            synchronized (draftBooking) {
                b = draftBooking.copy();
            }
            // Confirm is disabled and progress shown until FareEstimateCallback handles the
            // answer.
            buttonConfirm.setEnabled(false);
            showProgress();
            FareEstimateCallback callback = new FareEstimateCallback(this);

            String vt = null;

            if (b.hasVehicleType()) {
                vt = b.getVehicleType().getId();
            }

            String voucher = null;
            if (b.hasVoucher()) {
                voucher = b.getVoucher();
            }

            /** Sliders */
            int luggageCount = 0;
            // Counts are taken from the sliders (progress plus minimum) rather than the draft, and
            // are sent as 0 when the slider's feature is off; e.g. progress 2 with a minimum of 1
            // sends 3.
            if (getSettings().isLuggageCountEnabled()) {
                luggageCount = sliderLuggageCount.getProgress() + minLuggage;
            }
            int passCount = 0;
            if (getSettings().isPassengerCountEnabled()) {
                passCount = sliderPassengerCount.getProgress() + minPassengers;
            }

            // The returned id is kept in fareRequestId.
            fareRequestId = FareApi.requestFare(
                    getSettings(), b.getPickupLocation(),
                    b.getDropoffLocation(),
                    pickupTime, vt, b.getPaymentMethod(), voucher, luggageCount, passCount,
                    callback);
        } else {
            Logger.debug("not required and prepaid");
        }
    }

    /**
     * Called when back button is pressed or top left back button. Finishes
     * with {@link #RESULT_CANCELED} unless a booking request is pending.
     */
    private void onCancelBooking() {
        // While a request is pending the user is told to wait and the screen stays open; otherwise
        // onCancel runs, RESULT_CANCELED is set and the screen closes with a slide-back animation.
        if (pendingRequestId != -1) {
            AlertMessage alert = new AlertMessage(
                    getLocalizedString(R.string.title_attention),
                    getLocalizedString(R.string.generic_wait_request_completion), true, 3500,
                    pendingRequestId);
            AppController.getInstance().showAlert(alert);
            return;
        }

        onCancel();

        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Handles booking request completion events.
     */
    public void onEventMainThread(BookingEvent event) {
        // Runs on the main thread through the event bus; only events carrying the id of this
        // screen's pending request are acted on.
        Logger.debug("Received BookingEvent: " + event.type);
        // -1 is never a valid match, so events without a request id are ignored even when nothing
        // is pending.
        if (event.requestId == -1 || event.requestId != pendingRequestId) {
            Logger.debug("event ignored");
            return;
        }
        if (event.type == BookingEvent.TYPE.NEW) {
            // Unregisters at once so no further events reach a screen that is about to finish.
            EventBus.getDefault().unregister(this);
            Logger.debug("booking with request id " + event.requestId + " successful");

            /** Pickup latest eta time if present */
            Long eta = null;
            // An ETA held in the draft is copied onto the stored booking and persisted, and a
            // failed save is only logged.
            synchronized (draftBooking) {
                if (draftBooking.hasEta()) {
                    eta = draftBooking.getEta();
                }
            }
            hideProgress();
            pendingRequestId = -1;

            Intent intent = new Intent();
            // The new booking id is returned to the caller under "cb_new_id" with RESULT_OK.
            intent.putExtra("cb_new_id", event.getBookingId());

            if (eta != null) {
                Booking bCreated = BookingManager.getInstance(this).getBooking(event.getBookingId());
                if (bCreated != null) {
                    Logger.debug("applying eta time received from fare request");
                    bCreated.setEta(eta);
                    if (!BookingManager.getInstance(ConfirmBookingActivity.this).persistBooking(bCreated)) {
                        Logger.error("persisting booking failed");
                    }
                }
            }

            /**
             * Refresh references of draft booking object. If this activity is
             * resumed after this event, we should make sure to fetch the most up to
             * date object instance.
             */
            draftBooking = BookingManager.getInstance(ConfirmBookingActivity.this).getDraftBooking();
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }
        // After a failure the request is cleared and the controls re-enabled, so the user can fix
        // the input and confirm again.
        if (event.type == BookingEvent.TYPE.ERROR) {
            Logger.warn("booking with request id " + event.requestId + " failed");
            hideProgress();
            setConfirmEnabled(true);
            pendingRequestId = -1;
        }
    }

    /**
     * The base handler runs first; fleet updates recompute the slider limits and a draft update
     * swaps the draftBooking reference.
     */
    @Override
    public void onEventMainThread(AppEvent event) {
        super.onEventMainThread(event);
        Logger.debug("type = " + event.type);

        if (event.type == AppEvent.TYPE.FLEET_DATA_UPDATED
                || event.type == AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED) {
            /**
             * Refresh the maximum numbers for passenger counts.
             */
            Integer count = FleetManager.getInstance(ConfirmBookingActivity.this).getMaxPassengerCount();
            // Unlike initViews, a missing fleet maximum becomes 0 here, so the minimum drops to 0
            // and the slider range is 0.
            if (count == null) {
                count = 0;
            }
            maxPassengers = count;
            if (maxPassengers < getSettings().getMinPassengerCount()) {
                minPassengers = maxPassengers;
            } else {
                minPassengers = getSettings().getMinPassengerCount();
            }
            count = FleetManager.getInstance(ConfirmBookingActivity.this).getMaxLuggageCount();
            // Luggage limits are recomputed the same way before refreshSliders re-clamps the
            // draft's counts.
            maxLuggage = count == null ? 0 : count;
            if (maxLuggage < getSettings().getMinLuggageCount()) {
                minLuggage = maxLuggage;
            } else {
                minLuggage = getSettings().getMinLuggageCount();
            }
            /**
             * Refresh the views for the minimum and maximum adjustment.
             */
            refreshSliders();
        } else if (event.type == AppEvent.TYPE.DRAFT_BOOKING_UPDATED) {
            // The lock is taken on the old draft object while the reference is replaced with the
            // manager's newer draft.
            synchronized (draftBooking) {
                draftBooking = BookingManager.getInstance(this).getDraftBooking();
                Logger.debug("draft booking object updated");
            }
        } else {
            Logger.error("ignoring event, nothing to be done here");
        }
    }

    /**
     * Only new or updated cards reload the selected card; other card events are ignored.
     */
    public void onEventMainThread(CardEvent event) {
        switch (event.type) {
            case NEW_OR_UPDATED:
                refreshCreditCard();
                break;
            default:
                break;
        }
    }

    /**
     * Load duration widgets, set up in initViews when the fleet enables load duration.
     */
    private View containerLoadDuration;
    Button buttonLoadDuration;

    /**
     * Updates the footer button text and the price estimate label.
     */
    void updatePriceText(String text) {
        // Lays out the footer for the payment mode: prepaid puts the price inside the button text,
        // while postpaid shows it in a separate estimate label above; an empty or null text means
        // no price yet.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                textFooterButton.getLayoutParams();
        CommonParams.PAYMENT_MODE paymentMode = getSettings().getPaymentMode();
        if (paymentMode == CommonParams.PAYMENT_MODE.PREPAID) {
            // removeRule exists only from API 17; older versions clear the rule by adding it with
            // subject 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
            }
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            textPriceEstimate.setVisibility(View.GONE);
            textFooterButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.blue_footer_button_text_size));
            if (TextUtils.isEmpty(text)) {
                textFooterButton.setText(getLocalizedString(R.string.confirmation_booking_pre_payment_calculating));
            } else {
                textFooterButton.setText(String.format(
                        getLocalizedString(R.string.confirmation_booking_pre_payment), text));
            }
        } else if (paymentMode == CommonParams.PAYMENT_MODE.POSTPAID) {
            // In postpaid mode the button text stays fixed and only the estimate label carries the
            // price.
            textFooterButton.setText(getLocalizedString(R.string.confirmation_booking_post_payment));
            if (TextUtils.isEmpty(text)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
                }
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                textPriceEstimate.setVisibility(View.GONE);
                textFooterButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.blue_footer_button_text_size));
            } else {
                // With a price, the footer text moves to the top and shrinks to 24sp so the
                // estimate label fits below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,0);
                }
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                textPriceEstimate.setVisibility(View.VISIBLE);
                textFooterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                String priceText = getLocalizedString(R.string.booking_estimated_price) + " ";
                priceText += text;
                textPriceEstimate.setText(priceText);
            }
        } else {
            Logger.error("paymentMode " + paymentMode + " not implemented");
        }
        textFooterButton.setLayoutParams(layoutParams);

        // Confirm is enabled whenever a price text is present and disabled otherwise, without the
        // checks setConfirmEnabled makes.
        if (TextUtils.isEmpty(text)) {
            buttonConfirm.setEnabled(false);
        } else {
            buttonConfirm.setEnabled(true);
        }
    }
}
