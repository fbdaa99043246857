/*
 * Keeps the running Application as a static singleton and sends alerts to whichever screen
 * BaseActivity has marked as in front. getInstance returns null until onCreate has run.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Handler;

import com.dorsavia.passenger.model.AlertMessage;

import utilslib.Logger;

/**
 * The application: shows alerts on the screen in front.
 */
public class AppController extends Application {

    /**
     * Set in onCreate. Screens and listeners read it through getInstance.
     */
    private static AppController instance;

    /** Set by BaseActivity while one of its screens is resumed. */
    Activity frontActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppController getInstance() {
        return instance;
    }

    /** Shows the alert; one with a positive duration closes after that many milliseconds. */
    public void showAlert(AlertMessage alert) {
        // With no resumed screen the alert is only logged. It is dropped, not queued for later.
        if (frontActivity == null) {
            Logger.warn("no screen to show the alert on: " + alert.message);
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(frontActivity).setTitle(alert.title)
                .setMessage(alert.message).setCancelable(alert.cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
        if (alert.duration > 0) {
            // new Handler() binds to the calling thread's Looper, so showAlert must run on a
            // thread that has one, normally the main thread. For example, a duration of 3000
            // dismisses the dialog three seconds after show.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, alert.duration);
        }
    }
}
