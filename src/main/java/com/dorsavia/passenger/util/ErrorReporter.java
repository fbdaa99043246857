/*
 * Writes a message and exception to the Android error log under the "ErrorReporter" tag; it holds
 * no state and cannot be instantiated.
 */
package com.dorsavia.passenger.util;

import android.util.Log;

/**
 * Reports errors that the app recovers from: into the log, with their stack trace.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Exception e, String message) {
        Log.e("ErrorReporter", message, e);
    }
}
