/*
 * Bundles the values describing one alert, none of which can change after construction: its texts,
 * whether the user may dismiss it, how long it stays open and which request it belongs to.
 */
package com.dorsavia.passenger.model;

/**
 * An alert for AppController.showAlert.
 */
public class AlertMessage {

    public final String title;

    public final String message;

    public final boolean cancelable;

    /** Milliseconds until the alert closes by itself; zero or less keeps it open. */
    public final int duration;

    /** The request the alert is about, -1 for none. */
    public final int requestId;

    public AlertMessage(String title, String message, boolean cancelable, int duration, int requestId) {
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.duration = duration;
        this.requestId = requestId;
    }
}
