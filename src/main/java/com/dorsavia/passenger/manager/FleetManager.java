/*
 * Loads the fleet's settings and vehicle types from the raw resource when the instance is made, so
 * they are usable before any network call. refresh later replaces them with the dispatch server's
 * copy when it gets one. Both sets are kept as raw JSON beside their parsed forms; the JSON is
 * what refresh compares against and what the default passenger, luggage and vehicle type reads
 * use. The URL refresh calls comes from the settings held at that moment, starting with the
 * shipped ones. Listeners learn of a replacement through AppEvent on the default EventBus.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;

import com.dorsavia.passenger.api.ServerApi;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.model.FleetSettings;
import com.dorsavia.passenger.model.VehicleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import co.id.charter.android.passenger.R;
import de.greenrobot.event.EventBus;
import utilslib.Logger;

/**
 * Holds the fleet's settings and vehicle types: the copy shipped in res/raw until the dispatch
 * server's copy arrives.
 */
public class FleetManager {

    private static FleetManager instance;

    private final Context context;

    private JSONObject settingsJson;

    private JSONArray vehicleTypesJson;

    private FleetSettings settings;

    private final List<VehicleType> vehicleTypes = new ArrayList<VehicleType>();

    private FleetManager(Context context) {
        this.context = context;
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one string.
        String shipped = new Scanner(context.getResources().openRawResource(R.raw.fleet), "UTF-8")
                .useDelimiter("\\A").next();
        try {
            JSONObject data = new JSONObject(shipped);
            setSettings(data.getJSONObject("settings"));
            setVehicleTypes(data.getJSONArray("vehicle_types"));
        } catch (JSONException e) {
            // The shipped data must parse; otherwise getInstance throws and no instance is kept.
            throw new IllegalStateException("shipped fleet data is broken", e);
        }
    }

    public static synchronized FleetManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FleetManager(app);
        }
        return instance;
    }

    /**
     * Replaces the FleetSettings object rather than changing it, so a reference taken from
     * getSettings earlier keeps reading the old settings.
     */
    private void setSettings(JSONObject json) {
        settingsJson = json;
        settings = new FleetSettings(context, json);
    }

    private void setVehicleTypes(JSONArray json) throws JSONException {
        vehicleTypesJson = json;
        // Rebuilds the list in place, so a list getVehicleTypes returned earlier shows the new
        // types.
        vehicleTypes.clear();
        for (int i = 0; i < json.length(); i++) {
            vehicleTypes.add(new VehicleType(json.getJSONObject(i)));
        }
    }

    /**
     * Asks the server for the fleet data; what differs from the data held is kept and announced
     * with FLEET_DATA_UPDATED and FLEET_VEHICLE_TYPES_UPDATED.
     */
    public void refresh() {
        ServerApi.call(settings.getServerUrl() + "/fleet", null, new ServerApi.Listener() {
            @Override
            public void onAnswer(JSONObject answer, String error) {
                if (answer == null) {
                    Logger.warn("fleet data refresh failed: " + error);
                    return;
                }
                try {
                    // Both parts are read before anything is applied, so an answer missing either
                    // key changes nothing.
                    JSONObject newSettings = answer.getJSONObject("settings");
                    JSONArray newTypes = answer.getJSONArray("vehicle_types");
                    // Compares the JSON texts, so any difference in the text counts as a change;
                    // only the part that changed is replaced and announced.
                    boolean settingsChanged = !newSettings.toString().equals(settingsJson.toString());
                    boolean typesChanged = !newTypes.toString().equals(vehicleTypesJson.toString());
                    if (settingsChanged) {
                        setSettings(newSettings);
                        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_DATA_UPDATED));
                    }
                    if (typesChanged) {
                        setVehicleTypes(newTypes);
                        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED));
                    }
                } catch (JSONException e) {
                    Logger.warn("fleet data from the server is broken: " + e);
                }
            }
        });
    }

    public FleetSettings getSettings() {
        return settings;
    }

    /** The highest passenger limit among the vehicle types, null when none has one. */
    public Integer getMaxPassengerCount() {
        return highestLimit(false);
    }

    /** The highest luggage limit among the vehicle types, null when none has one. */
    public Integer getMaxLuggageCount() {
        return highestLimit(true);
    }

    /**
     * Skips types without the chosen limit. For passenger limits 4 and 7 plus one type with none,
     * max goes null, 4, 7 and 7 is returned; with no limits at all it stays null.
     */
    private Integer highestLimit(boolean luggage) {
        Integer max = null;
        for (VehicleType vt : vehicleTypes) {
            if (luggage ? vt.hasLuggageLimit() : vt.hasPassengerLimit()) {
                int limit = luggage ? vt.getLuggageLimit() : vt.getPassengerLimit();
                max = max == null ? limit : Math.max(max, limit);
            }
        }
        return max;
    }

    public Integer getDefaultPassengerCount() {
        // optInt gives 0 when the key is missing or not a number, so this never returns null
        // despite the Integer type; the same holds for the luggage default.
        return settingsJson.optInt("default_passengers");
    }

    public Integer getDefaultLuggageCount() {
        return settingsJson.optInt("default_luggage");
    }

    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }

    public boolean hasVehicleTypes() {
        return !vehicleTypes.isEmpty();
    }

    public VehicleType getDefaultVehicleType() {
        // Null when the setting names no type in the current list.
        return getVehicleType(settingsJson.optString("default_vehicle_type"));
    }

    public boolean hasVehicleType(String id) {
        return getVehicleType(id) != null;
    }

    /** The vehicle type with that id, null when the fleet has none. */
    public VehicleType getVehicleType(String id) {
        for (VehicleType vt : vehicleTypes) {
            // The first type with that id wins; an id that matches none gives null.
            if (vt.getId().equals(id)) {
                return vt;
            }
        }
        return null;
    }
}
