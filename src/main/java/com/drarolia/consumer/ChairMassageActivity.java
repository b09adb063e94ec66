/*
 * Ensures the intent carries a "client" extra before the parent activity's onCreate runs, building
 * it from the dashboard's client id when only that was passed; the rest of the behaviour is
 * inherited from BookChairMassageActivity.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.os.Bundle;

import com.drarolia.api.User;

/**
 * Chair massage booking as opened from outside: with the client itself (a redeemed promo), or with
 * the client's id and the chair event (the dashboard's upcoming events). The id is resolved among
 * the user's clients, which the dashboard's events come from; the booking is
 * BookChairMassageActivity's.
 */
public class ChairMassageActivity extends BookChairMassageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (!intent.hasExtra("client")) {
            // The dashboard puts the event's int client_id.
            intent.putExtra("client", User.getUser().getClientWithId(intent.getIntExtra(NewDashboardFragment.CLIENT_ID, 0)));
        }
        super.onCreate(savedInstanceState);
    }
}
