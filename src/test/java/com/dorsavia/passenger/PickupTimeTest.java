/*
 * Checks the pickup date and time controls on the confirm screen. A chosen date and time are shown
 * on the two buttons, and the booking created on confirm carries exactly that instant. The date
 * picker still opens when the fleet data rules out immediate pickup. A pickup time left in the
 * past is pushed forward by a tick every minute. Confirm becomes enabled after two seconds even
 * when no fare has arrived. The pickers are the betterpickers dialog fragments, found by their
 * tags.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.dorsavia.passenger.manager.BookingManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import co.id.charter.android.passenger.R;

public class PickupTimeTest extends ScreenTestBase {

    /**
     * The looper is idled first because fragment transactions are committed asynchronously. A null
     * result means the dialog was not shown.
     */
    Fragment picker(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void chosenDateAndTimeShowAndGoIntoTheBooking() throws Exception {
        open();
        Calendar day = Calendar.getInstance();
        // Three days ahead keeps the chosen date in the future whatever the clock says. The time
        // is set separately below.
        day.add(Calendar.DAY_OF_MONTH, 3);
        click(R.id.button_confirm_booking_pickup_date);
        CalendarDatePickerDialog datePicker = (CalendarDatePickerDialog) picker("fragment_date_picker_name");
        datePicker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The day is handed to the dialog directly, then its done button is clicked, as a tap on
        // the calendar and on done would.
        datePicker.getView().findViewById(com.doomonafireball.betterpickers.R.id.done).performClick();

        click(R.id.button_confirm_booking_pickup_time);
        // The time picker's set button hands the keyed-in time to these handlers.
        Field handlers = TimePickerDialogFragment.class.getDeclaredField("mTimePickerDialogHandlers");
        // The handler list is private, so it is read by reflection. Each handler then receives
        // reference 0 and the time 10:30.
        handlers.setAccessible(true);
        for (Object handler : (List<?>) handlers.get(picker("time_dialog"))) {
            ((TimePickerDialogFragment.TimePickerDialogHandler) handler).onDialogTimeSet(0, 10, 30);
        }
        // The expected instant is the chosen day at 10:30:00.000 in the default time zone. Seconds
        // and milliseconds are zeroed so it can equal the stored pickup time exactly.
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The same locale formats as the device's are used, so the comparison does not depend on
        // the test machine's locale.
        assertEquals(DateFormat.getTimeFormat(activity).format(day.getTime()), text(R.id.button_confirm_booking_pickup_time));
        assertEquals(DateFormat.getMediumDateFormat(activity).format(day.getTime()), text(R.id.button_confirm_booking_pickup_date));

        // Opening the date picker again after a date was chosen must still show it.
        click(R.id.button_confirm_booking_pickup_date);
        assertNotNull(picker("fragment_date_picker_name"));

        // Confirm is clicked only once it is enabled. The test then waits for the activity to
        // finish, with the new booking's id in the result extra cb_new_id.
        waitFor(new Condition() {
            @Override
            boolean holds() {
                return activity.findViewById(R.id.button_confirm_booking).isEnabled();
            }
        });
        click(R.id.button_confirm_booking);
        waitFor(new Condition() {
            @Override
            boolean holds() {
                return activity.isFinishing();
            }
        });
        String id = shadowOf(activity).getResultIntent().getStringExtra("cb_new_id");
        // The booking is looked up by that id in BookingManager, and its pickup time must equal
        // the chosen instant to the millisecond.
        assertEquals(day.getTimeInMillis(), (long) BookingManager.getInstance(app).getBooking(id).getPickupTime());
    }

    @Test
    public void datePickerOpensWhenOnlySchedulingIsAllowed() throws Exception {
        // Replacing pickup_now true with false makes the fleet data allow only scheduled pickups.
        serveFleet("\"pickup_now\": true", "\"pickup_now\": false");
        open();
        click(R.id.button_confirm_booking_pickup_date);
        assertNotNull(picker("fragment_date_picker_name"));
    }

    @Test
    public void pickupTimeThatFellBehindMovesForwardEveryMinute() throws Exception {
        open();
        for (int minute = 0; minute < 2; minute++) {
            // Each round puts the pickup an hour in the past and advances the looper clock by one
            // minute. Afterwards the pickup must be more than nine minutes ahead of now and shown
            // on the time button. A second round shows the tick repeats rather than firing once.
            activity.pickupTime = System.currentTimeMillis() - 3600000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertTrue(activity.pickupTime > System.currentTimeMillis() + 9 * 60000);
            assertEquals(DateFormat.getTimeFormat(activity).format(activity.pickupTime),
                    text(R.id.button_confirm_booking_pickup_time));
        }
    }

    @Test
    public void confirmIsEnabledTwoSecondsAfterStart() throws Exception {
        // With postpaid data and an unknown voucher there is no fare, so confirm starts disabled.
        // Enabling after idleFor advances the looper clock by two seconds shows that a delayed
        // task enables it.
        serveFleet("\"PREPAID\"", "\"POSTPAID\"");
        BookingManager.getInstance(app).getDraftBooking().setVoucher("BOGUS");
        open();
        assertFalse(activity.findViewById(R.id.button_confirm_booking).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.findViewById(R.id.button_confirm_booking).isEnabled());
    }
}
