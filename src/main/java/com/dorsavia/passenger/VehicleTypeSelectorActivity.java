/*
 * Shows the fleet's vehicle types in a plain list, using each type's toString as its text. Tapping
 * one finishes the screen with RESULT_OK and the type's id under "vt_id".
 */
package com.dorsavia.passenger;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.VehicleType;

/**
 * Lists the fleet's vehicle types; a tap returns the type's id as "vt_id".
 */
public class VehicleTypeSelectorActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<VehicleType>(this, android.R.layout.simple_list_item_1,
                FleetManager.getInstance(this).getVehicleTypes()));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds only VehicleType objects, so the cast holds.
        VehicleType vt = (VehicleType) l.getItemAtPosition(position);
        setResult(RESULT_OK, new Intent().putExtra("vt_id", vt.getId()));
        finish();
    }
}
