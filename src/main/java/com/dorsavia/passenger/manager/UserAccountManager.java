/*
 * Gives the signed-in user as read from private shared preferences, with one instance per
 * application context. Nothing is cached: each getUserAccount call reads the preferences again, so
 * a sign-in or sign-out written there shows on the next call.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsavia.passenger.model.UserAccount;

/**
 * Reads the signed-in account that sign-in, outside this screen, stored in the preferences
 * "user_account" under "user_id".
 */
public class UserAccountManager {

    private static UserAccountManager instance;

    private final Context context;

    private UserAccountManager(Context context) {
        this.context = context;
    }

    public static synchronized UserAccountManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new UserAccountManager(app);
        }
        return instance;
    }

    /** The signed-in account, null when nobody is signed in. */
    public UserAccount getUserAccount() {
        SharedPreferences prefs = context.getSharedPreferences("user_account", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        // A stored id makes a fresh UserAccount on each call.
        return userId == null ? null : new UserAccount(userId);
    }
}
