/*
 * A bus event carrying only a type.
 */
package com.dorsavia.passenger.event;

/**
 * Posted on the EventBus when the user's cards arrive from the server.
 */
public class CardEvent {

    public enum TYPE {
        NEW_OR_UPDATED
    }

    public final TYPE type;

    public CardEvent(TYPE type) {
        this.type = type;
    }
}
