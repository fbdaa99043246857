/*
 * Stores the single draft booking and each submitted booking as Java-serialised files in
 * app-private storage, and submits bookings to the server through ServerApi. submitBooking returns
 * a request id at once. The answer arrives on the main thread, where success stores the booking,
 * replaces the draft and posts bus events.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;

import com.dorsavia.passenger.api.ServerApi;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.model.Booking;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import de.greenrobot.event.EventBus;
import utilslib.Logger;

/**
 * Keeps the draft booking and the stored bookings in the app's files, and submits bookings to
 * the dispatch server.
 */
public class BookingManager {

    private static final String DRAFT_FILE = "draft_booking";

    /**
     * One shared instance, rebuilt whenever a different application context is passed in.
     */
    private static BookingManager instance;

    /**
     * Static and counting from 1. It is separate from FareApi's counter, so ids from the two can
     * repeat each other.
     */
    private static int lastRequestId = 0;

    /**
     * Always the application context, so no screen is held alive by the manager.
     */
    private final Context context;

    private Booking draftBooking;

    private BookingManager(Context context) {
        this.context = context;
    }

    public static synchronized BookingManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // With the same application, every call returns the same instance, and its cached draft
        // with it.
        if (instance == null || instance.context != app) {
            instance = new BookingManager(app);
        }
        return instance;
    }

    /** The one draft, as last saved; an empty one when none was. */
    public synchronized Booking getDraftBooking() {
        // The file is read only while nothing is cached. After that every caller shares the same
        // Booking object, which is why screens lock on it.
        if (draftBooking == null) {
            draftBooking = read(DRAFT_FILE);
        }
        if (draftBooking == null) {
            draftBooking = new Booking();
        }
        return draftBooking;
    }

    /**
     * Caches the object and writes it to the file. A failed write is only logged, and the cache
     * still changes.
     */
    public synchronized void saveDraftBooking(Booking booking) {
        draftBooking = booking;
        write(DRAFT_FILE, booking);
    }

    /** A stored booking, null when there is none with that id. */
    public Booking getBooking(String id) {
        // For example, id "A7" reads the file "booking_A7".
        return read("booking_" + id);
    }

    public boolean persistBooking(Booking booking) {
        return write("booking_" + booking.getId(), booking);
    }

    /**
     * Sends the booking and returns the request's id at once. On success the booking is stored
     * under the server's id, a fresh draft follows, and BookingEvent NEW then AppEvent
     * DRAFT_BOOKING_UPDATED are posted; otherwise BookingEvent ERROR.
     */
    public int submitBooking(final Booking booking) {
        final int requestId = ++lastRequestId;
        // Null fields are left out. Fare is sent as its formatted price, and the vehicle type by
        // its id.
        String form = ServerApi.form("pickup", booking.getPickupLocation(), "dropoff", booking.getDropoffLocation(),
                "pickup_time", booking.getPickupTime(), "payment_method", booking.getPaymentMethod(),
                "card_token", booking.getCardToken(),
                "fare", booking.getFare() == null ? null : booking.getFare().getFormattedPrice(),
                "passengers", booking.getPassengerCount(), "luggage", booking.getLuggageCount(),
                "phase", booking.getPhase(),
                "vehicle_type", booking.hasVehicleType() ? booking.getVehicleType().getId() : null,
                "notes", booking.getNotes(), "voucher", booking.getVoucher());
        // The server address comes from the fleet settings at submit time, not when the draft was
        // made.
        String url = FleetManager.getInstance(context).getSettings().getServerUrl() + "/bookings";
        // onAnswer runs on the main thread through ServerApi, after submitBooking has already
        // returned.
        ServerApi.call(url, form, new ServerApi.Listener() {
            @Override
            public void onAnswer(JSONObject answer, String error) {
                if (answer == null) {
                    Logger.warn("booking request " + requestId + " failed: " + error);
                    EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, requestId, null));
                    return;
                }
                // The id becomes the server's "id" field, or "" if it is missing. That also sets
                // the booking's file name.
                booking.setId(answer.optString("id"));
                persistBooking(booking);
                // The fresh draft is saved before the events are posted, so listeners that reload
                // the draft see the empty one.
                saveDraftBooking(new Booking());
                EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.NEW, requestId, booking.getId()));
                EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRAFT_BOOKING_UPDATED));
            }
        });
        return requestId;
    }

    /**
     * Writes the whole Booking with Java serialisation into a private file, replacing any earlier
     * content. It returns false instead of throwing on any failure.
     */
    private boolean write(String file, Booking booking) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE));
            out.writeObject(booking);
            out.close();
            return true;
        } catch (Exception e) {
            Logger.error("writing " + file + " failed: " + e);
            return false;
        }
    }

    /**
     * A missing file is the normal "none stored" case and returns null silently. Any other failure
     * is logged and also returns null.
     */
    private Booking read(String file) {
        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(file));
            try {
                return (Booking) in.readObject();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Logger.error("reading " + file + " failed: " + e);
            return null;
        }
    }
}
