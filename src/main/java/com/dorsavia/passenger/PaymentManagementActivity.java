/*
 * Shows the signed-in user's cards in a plain list, using each card's toString as its text.
 * Tapping one finishes the screen with RESULT_OK and the card's token under "ac_token".
 */
package com.dorsavia.passenger;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.CreditCard;

/**
 * Lists the signed-in user's cards; a tap returns the card's token as "ac_token".
 */
public class PaymentManagementActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a signed-in account: the card list is loaded by that account's user id.
        String userId = UserAccountManager.getInstance(this).getUserAccount().getUserId();
        setListAdapter(new ArrayAdapter<CreditCard>(this, android.R.layout.simple_list_item_1,
                CardManager.getInstance(this, userId).getCards()));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds only CreditCard objects, so the cast holds.
        CreditCard card = (CreditCard) l.getItemAtPosition(position);
        setResult(RESULT_OK, new Intent().putExtra("ac_token", card.getToken()));
        finish();
    }
}
