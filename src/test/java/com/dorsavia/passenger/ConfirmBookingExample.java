/*
 * Puts an account id and a draft booking where the app reads them, then starts the activity that
 * the manifest names as the launcher rather than naming a screen class. It drains the main looper
 * until the confirm button is enabled and prints the resource name and text of each listed view
 * that is visible. It asserts nothing. Unlike ScreenTestBase, it starts no DispatchServer, so the
 * fare and card answers only come if a server is already listening.
 */
package com.dorsavia.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.BookingLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.id.charter.android.passenger.R;

/**
 * The host's part, not a test: leaves what sign-in and the map screen would (an account and a
 * draft), starts the app's launch activity and prints what the confirm screen shows. Run it with
 * the dispatch stand-in up, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmBookingExample {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the user id is stored before any activity starts.
        app.getSharedPreferences("user_account", Context.MODE_PRIVATE).edit().putString("user_id", "u1").commit();
        // The draft is fetched from BookingManager, changed in place and saved back, so the screen
        // sees it through the same manager.
        Booking draft = BookingManager.getInstance(app).getDraftBooking();
        draft.setPickupLocation(new BookingLocation("Jl. Medan Merdeka 1, Jakarta", -6.1754, 106.8272));
        draft.setDropoffLocation(new BookingLocation("Jl. Jend. Sudirman 52, Jakarta", -6.2088, 106.8456));
        BookingManager.getInstance(app).saveDraftBooking(draft);

        // The launch intent is resolved from the manifest at run time, so this follows whichever
        // activity is declared as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, as a real launch
        // would.
        Activity screen = Robolectric.buildActivity(start, launch).setup().get();
        // This runs at most 500 rounds of 10 ms, about 5 seconds. Each round idles the main looper
        // so answers posted from background threads get handled. If the button never enables, the
        // loop just ends and prints whatever is on screen then.
        for (int i = 0; i < 500 && !screen.findViewById(R.id.button_confirm_booking).isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int[] shown = {R.id.text_confirm_booking_pickup_address, R.id.text_confirm_booking_dropoff_address,
            R.id.button_confirm_booking_pickup_time, R.id.button_confirm_booking_pickup_date,
            R.id.label_confirm_booking_payment, R.id.button_confirm_booking_select_card,
            R.id.text_confirm_booking_passenger_count, R.id.text_confirm_booking_luggage_count,
            R.id.button_confirm_booking_vehicle_type, R.id.text_confirm_booking_button,
            R.id.text_confirm_booking_price_estimate};
        // Buttons are TextView subclasses, so the cast holds for every id in the list.
        for (int id : shown) {
            TextView view = (TextView) screen.findViewById(id);
            // isShown() also requires every ancestor to be visible, so a view inside a hidden
            // container, such as the card row when paying cash, is skipped.
            if (view.isShown()) {
                System.out.println(app.getResources().getResourceEntryName(id) + ": " + view.getText());
            }
        }
    }
}
