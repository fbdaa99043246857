/*
 * Checks how the passenger and luggage sliders, the chosen vehicle type and the fleet data served
 * by DispatchServer set the draft's counts and the sliders' ranges. It also checks that refreshing
 * unchanged fleet data posts no AppEvent, and that the screen takes up a draft replaced in
 * BookingManager once DRAFT_BOOKING_UPDATED is posted.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Booking;

import org.junit.Test;

import co.id.charter.android.passenger.R;
import de.greenrobot.event.EventBus;

public class FleetAndCountsTest extends ScreenTestBase {

    SeekBar slider(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    @Test
    public void slidersSetTheDraftCountsFromTheMinimum() throws Exception {
        open();
        // Progress counts up from a minimum. Passenger progress 2 gives 3 passengers, so that
        // minimum is 1, while luggage progress 2 gives 2 bags, so that minimum is 0.
        slider(R.id.slider_confirm_booking_passenger_count).setProgress(2);
        slider(R.id.slider_confirm_booking_luggage_count).setProgress(2);
        assertEquals(3, (int) activity.draftBooking.getPassengerCount());
        assertEquals("3", text(R.id.text_confirm_booking_passenger_count));
        assertEquals(2, (int) activity.draftBooking.getLuggageCount());
        assertEquals("2", text(R.id.text_confirm_booking_luggage_count));
    }

    @Test
    public void smallerVehicleTypeLowersTheCounts() throws Exception {
        open();
        // Progress 5 would mean 6 passengers and 5 bags for the van.
        slider(R.id.slider_confirm_booking_passenger_count).setProgress(5);
        slider(R.id.slider_confirm_booking_luggage_count).setProgress(5);
        click(R.id.button_confirm_booking_vehicle_type);
        // Row 0 of the vehicle type list is expected to be the sedan.
        chooseInList(VehicleTypeSelectorActivity.class, 0);
        assertEquals("Sedan", text(R.id.button_confirm_booking_vehicle_type));
        // After the switch the draft holds 4 passengers and 3 bags. The passenger slider's
        // progress becomes 3, which is 4 minus the minimum of 1, so the slider and the draft are
        // lowered together.
        assertEquals(4, (int) activity.draftBooking.getPassengerCount());
        assertEquals(3, slider(R.id.slider_confirm_booking_passenger_count).getProgress());
        assertEquals(3, (int) activity.draftBooking.getLuggageCount());
        assertEquals("3", text(R.id.text_confirm_booking_luggage_count));
    }

    @Test
    public void changedFleetDataRaisesTheMaximumAndUnchangedPostsNothing() throws Exception {
        open();
        // A max of 7 with passenger_limit 8, and 11 with 12, shows the max is the limit minus the
        // minimum of 1.
        assertEquals(7, slider(R.id.slider_confirm_booking_passenger_count).getMax());
        serveFleet("\"passenger_limit\": 8", "\"passenger_limit\": 12");
        assertEquals(11, slider(R.id.slider_confirm_booking_passenger_count).getMax());
        // The list is cleared so that only events from the second refresh, which serves the same
        // file again, are counted.
        appEvents.clear();
        FleetManager.getInstance(app).refresh();
        // settle() is used because there is no condition to wait for: the check is that nothing
        // arrives.
        settle();
        assertTrue(appEvents.isEmpty());
    }

    @Test
    public void fleetDataWithoutLuggageLimitsEmptiesTheLuggageSlider() throws Exception {
        open();
        // Renaming the luggage_limit key leaves the data with no luggage limit at all. The test
        // expects a slider max of 0 and a shown count of 0.
        serveFleet("\"luggage_limit\"", "\"no_luggage_limit\"");
        assertEquals(0, slider(R.id.slider_confirm_booking_luggage_count).getMax());
        assertEquals("0", text(R.id.text_confirm_booking_luggage_count));
    }

    @Test
    public void takesTheReplacedDraft() throws Exception {
        open();
        Booking replaced = new Booking();
        // The event is posted by hand without idling the looper. assertSame requires the screen to
        // hold this very object, not an equal copy.
        BookingManager.getInstance(app).saveDraftBooking(replaced);
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRAFT_BOOKING_UPDATED));
        assertSame(replaced, activity.draftBooking);
    }
}
