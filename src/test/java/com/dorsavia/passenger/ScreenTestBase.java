/*
 * Shared setup and helpers for the confirm-screen tests. Each test's draft is saved before the
 * screen is built, and this instance is registered on the EventBus so every AppEvent type is
 * recorded in appEvents. open() builds ConfirmBookingActivity and blocks until its first fare or
 * alert. The other helpers click, read text, answer a chooser activity and swap the fleet data
 * that DispatchServer serves. Waiting is done by short sleeps that drain the main looper, because
 * the server answers on its own threads. closeScreen restores the fleet file and destroys the
 * activity.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.BookingLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;
import de.greenrobot.event.EventBus;

/**
 * Signs user u1 in with a draft for a van from Jakarta's Monas area, runs the dispatch stand-in on this
 * machine, and opens the confirm screen as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /**
     * The path is relative to the working directory, so the tests must run from the module root.
     * DispatchServer uses the same default.
     */
    private static final File SHIPPED_FLEET = new File("src/main/res/raw/fleet.json");

    /**
     * The server is started at most once while this class stays loaded and is never stopped. A
     * second start on the same port could not bind.
     */
    private static boolean serverStarted;

    Context app;

    ActivityController<ConfirmBookingActivity> controller;

    ConfirmBookingActivity activity;

    /**
     * This is only written by onEventMainThread. Tests clear it when they want to see whether a
     * later step posts anything.
     */
    final List<AppEvent.TYPE> appEvents = new ArrayList<AppEvent.TYPE>();

    /**
     * Polled by waitFor. Anonymous subclasses read activity fields afresh on each poll.
     */
    abstract static class Condition {
        abstract boolean holds();
    }

    @Before
    public void signInWithDraft() throws Exception {
        if (!serverStarted) {
            DispatchServer.start(8089);
            serverStarted = true;
        }
        app = RuntimeEnvironment.getApplication();
        signIn("u1");
        Booking draft = BookingManager.getInstance(app).getDraftBooking();
        draft.setPickupLocation(new BookingLocation("Jl. Medan Merdeka 1", -6.1754, 106.8272));
        // The dropoff has coordinates but a null address, unlike the pickup.
        draft.setDropoffLocation(new BookingLocation(null, -6.2088, 106.8456));
        draft.setVehicleType(FleetManager.getInstance(app).getVehicleType("van"));
        BookingManager.getInstance(app).saveDraftBooking(draft);
        // Events posted before this line, such as any caused by the draft save above, are not
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void closeScreen() {
        EventBus.getDefault().unregister(this);
        // fleetFile is static, so without this reset a test's changed fleet data would be served
        // to the next test. The controller is null when open() was never called.
        DispatchServer.fleetFile = SHIPPED_FLEET;
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * EventBus finds this handler by its name and delivers on the main thread. Under Robolectric,
     * posts from other threads therefore arrive only when the looper is idled.
     */
    public void onEventMainThread(AppEvent event) {
        appEvents.add(event.type);
    }

    void signIn(String userId) {
        app.getSharedPreferences("user_account", Context.MODE_PRIVATE).edit().putString("user_id", userId).commit();
    }

    /** Opens the screen and waits until the fare or its error has arrived. */
    void open() throws Exception {
        // setup() runs create through resume and visible, so the screen's first requests go out
        // here.
        controller = Robolectric.buildActivity(ConfirmBookingActivity.class).setup();
        activity = controller.get();
        waitFor(new Condition() {
            @Override
            boolean holds() {
                // A refused fare shows an alert instead of setting fareEstimate, so either one
                // ends the wait.
                return activity.fareEstimate != null || ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
    }

    /** Serves the shipped fleet data with one text replaced, and waits until the app has it. */
    void serveFleet(String from, String to) throws Exception {
        String shipped = new String(Files.readAllBytes(SHIPPED_FLEET.toPath()), StandardCharsets.UTF_8);
        // This fails early when the text is absent, rather than serving unchanged data and waiting
        // on it.
        assertTrue(shipped.contains(from));
        File changed = File.createTempFile("fleet", ".json");
        changed.deleteOnExit();
        Files.write(changed.toPath(), shipped.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // DispatchServer reads this file on every request, so the change takes effect from the
        // next one.
        DispatchServer.fleetFile = changed;
        FleetManager.getInstance(app).refresh();
        waitFor(new Condition() {
            @Override
            boolean holds() {
                // The wait ends at the first recorded AppEvent of any type, including one recorded
                // before this call.
                return !appEvents.isEmpty();
            }
        });
    }

    /** Runs the activity that the screen started for a result, taps the list row, and returns its result. */
    void chooseInList(Class<? extends Activity> type, int row) {
        // This takes the next intent started for a result from the shadow's queue, so it must
        // follow the click that opened the chooser.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(type, started).setup().get();
        ((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, row, row);
        // The chooser's result code and intent are fed back to the screen as its onActivityResult
        // would receive them.
        shadowOf(activity).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, such as starting a picker or a request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Gives answers that may still come a moment to arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // This polls at most 500 rounds of 10 ms, about 5 seconds, idling the looper after each
        // sleep. The final assert checks once more, so a condition met on the last round still
        // passes, and a timeout fails with "timed out".
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.holds());
    }
}
