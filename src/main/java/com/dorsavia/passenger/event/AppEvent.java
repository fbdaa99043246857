/*
 * A bus event carrying only a type that says what changed.
 */
package com.dorsavia.passenger.event;

/**
 * Posted on the EventBus when fleet data or the draft booking change.
 */
public class AppEvent {

    public enum TYPE {
        FLEET_DATA_UPDATED, FLEET_VEHICLE_TYPES_UPDATED, DRAFT_BOOKING_UPDATED
    }

    public final TYPE type;

    /**
     * Listeners decide what to reload by switching on type.
     */
    public AppEvent(TYPE type) {
        this.type = type;
    }
}
