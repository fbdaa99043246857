/*
 * Keeps one instance per application context and user, holding the card list that requestCards
 * fills from the dispatch server's answer. Callers ask for cards, wait for CardEvent
 * NEW_OR_UPDATED on the default EventBus, then read getCards, getCard or getDefaultCard. Those
 * read whatever the last successful answer left, which is an empty list until one arrives. Asking
 * getInstance for another user makes a new instance, so the previous user's cards are no longer
 * returned.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;

import com.dorsavia.passenger.api.ServerApi;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.model.FleetSettings;
import com.dorsavia.passenger.model.UserAccount;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import utilslib.Logger;

/**
 * Keeps the signed-in user's saved cards, as the dispatch server lists them.
 */
public class CardManager {

    private static CardManager instance;

    private final Context context;

    private final String userId;

    private final List<CreditCard> cards = new ArrayList<CreditCard>();

    private CardManager(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    public static synchronized CardManager getInstance(Context context, String userId) {
        Context app = context.getApplicationContext();
        // A different application context or user id replaces the instance and drops its cards;
        // the same pair gets the same instance and its cards back.
        if (instance == null || instance.context != app || !instance.userId.equals(userId)) {
            instance = new CardManager(app, userId);
        }
        return instance;
    }

    /** Fetches the user's cards; CardEvent NEW_OR_UPDATED tells when they are here. */
    public void requestCards(FleetSettings settings, UserAccount account) {
        // The user id goes through ServerApi.form before it joins the query string.
        String url = settings.getServerUrl() + "/cards?" + ServerApi.form("user", account.getUserId());
        ServerApi.call(url, null, new ServerApi.Listener() {
            @Override
            public void onAnswer(JSONObject answer, String error) {
                // On failure the earlier list stays as it was and no event is posted.
                if (answer == null) {
                    Logger.warn("fetching cards failed: " + error);
                    return;
                }
                JSONArray json = answer.optJSONArray("cards");
                // Clearing first makes the list mirror the answer exactly; a missing or empty
                // "cards" array leaves it empty, but the event is still posted.
                cards.clear();
                for (int i = 0; json != null && i < json.length(); i++) {
                    cards.add(new CreditCard(json.optJSONObject(i)));
                }
                EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.NEW_OR_UPDATED));
            }
        });
    }

    /**
     * Returns the held list itself, which the next successful answer clears and refills.
     */
    public List<CreditCard> getCards() {
        return cards;
    }

    /** The user's card with that token, null when there is none. */
    public CreditCard getCard(String token, String userId) {
        // A user id other than this instance's gets null rather than another user's card.
        if (!this.userId.equals(userId)) {
            return null;
        }
        for (CreditCard card : cards) {
            // The token from the JSON is never null, so a null argument simply matches no card.
            if (card.getToken().equals(token)) {
                return card;
            }
        }
        return null;
    }

    /** The card the user marked as default, null when there is none. */
    public CreditCard getDefaultCard(String userId) {
        if (!this.userId.equals(userId)) {
            return null;
        }
        for (CreditCard card : cards) {
            if (card.isDefault()) {
                return card;
            }
        }
        return null;
    }
}
