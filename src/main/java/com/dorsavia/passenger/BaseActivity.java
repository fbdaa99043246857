/*
 * Gives every screen one shared lifecycle. onCreate sets the layout, makes the Handler, registers
 * on the EventBus and then calls initViews, which puts a hidden, centred ProgressBar over the root
 * view. onResume and onPause keep AppController's front screen in step with the visible one, so
 * alerts land there. The Handler lives as long as the screen, and onCancel clears everything
 * posted to it.
 */
package com.dorsavia.passenger;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.FleetSettings;

import de.greenrobot.event.EventBus;
import utilslib.Logger;

/**
 * Base of the app's screens: sets the layout, listens on the EventBus while it exists and shows
 * a progress indicator over the root view.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Created in onCreate on the main thread. Subclasses post delayed and repeating work to it
     * through getHandler.
     */
    private Handler handler;

    private ProgressBar progress;

    protected abstract int getLayoutId();

    /** The FrameLayout that the progress indicator is shown over. */
    protected abstract int getRootViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        handler = new Handler();
        // Paired with unregister in onDestroy, so the screen receives events for its whole life.
        EventBus.getDefault().register(this);
        initViews(savedInstanceState);
    }

    /** Sets up the views; subclasses call it first. */
    protected void initViews(Bundle savedInstanceState) {
        // progress is null until this runs, so showProgress and hideProgress must not be called
        // earlier.
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        ((ViewGroup) findViewById(getRootViewId())).addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().frontActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the slot only if it still points here, so a screen that has already taken it is
        // not unset.
        if (AppController.getInstance().frontActivity == this) {
            AppController.getInstance().frontActivity = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Without this the bus would keep a reference to the destroyed screen and keep delivering
        // to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected FleetSettings getSettings() {
        return FleetManager.getInstance(this).getSettings();
    }

    protected Handler getHandler() {
        return handler;
    }

    protected String getLocalizedString(int resId) {
        return getString(resId);
    }

    protected void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /** The screen is left without a result: its pending callbacks are dropped. */
    protected void onCancel() {
        // A null token removes every pending callback and message on this Handler, including
        // self-reposting work such as PickupTimeRefreshRunnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread. The base version only
     * logs the event type.
     */
    public void onEventMainThread(AppEvent event) {
        Logger.debug(getClass().getSimpleName() + " received " + event.type);
    }
}
