/*
 * Form for editing a meter's address: onCreate fills four fields from intent extras and keeps the
 * meter id from VTMeterID, defaulting to -1. btnsaveClick writes the field text through
 * MeterRepository.updateMeterAddress and closes the form. openMaps instead hands the current text
 * to MapActivity, which geocodes and saves the address itself.
 */
package com.zaldenex.hydrolinkmobile.vt;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;

public class SetAddressActivity extends AppCompatActivity {
    /**
     * The four fields and the resolver are assigned in onCreate and read by both click handlers.
     */
    EditText streetField;
    EditText latLonField;
    EditText unitField;
    EditText cityField;
    ContentResolver resolver;
    long meterId;

    public void btnsaveClick(View v) {
        String location = latLonField.getText().toString();
        String[] latLonArray = location.split(",");

        // Text with exactly four comma-separated parts is taken as latitude and longitude written
        // with comma decimals, so 45,12,9,34 becomes 45.12,9.34; any other count is saved as
        // typed.
        if (latLonArray.length == 4) {
            location = latLonArray[0] + "." + latLonArray[1] + "," + latLonArray[2] + "." + latLonArray[3];
        } else {
            location = latLonField.getText().toString();
        }
        // All four address columns are written, so fields left empty are stored as empty text.
        MeterRepository.updateMeterAddress(resolver, meterId, location, streetField.getText().toString(), unitField.getText().toString(), cityField.getText().toString());
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_address);
        String street = getIntent().getStringExtra("VTAdd");
        String unit = getIntent().getStringExtra("VTInt");
        String city = getIntent().getStringExtra("VTCity");
        String location = getIntent().getStringExtra("VTLat");
        meterId = getIntent().getLongExtra("VTMeterID", -1);

        streetField = (EditText) findViewById(R.id.txtVia);
        latLonField = (EditText) findViewById(R.id.txtLt);
        unitField = (EditText) findViewById(R.id.txtUnit);
        cityField = (EditText) findViewById(R.id.txtCity);


        streetField.setText(street);
        latLonField.setText(location);
        unitField.setText(unit);
        cityField.setText(city);
        resolver = getContentResolver();

        getSupportActionBar().setTitle(getString(R.string.Vt_Change_Add_Act));
        // allow way back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the unsaved field text; MapActivity saves its own address for this meter id rather
     * than the fields shown here.
     */
    public void openMaps(View view){
        Intent i = new Intent(this, MapActivity.class);
        i.putExtra("latlon", latLonField.getText().toString());
        // Street, unit and city joined by spaces; MapActivity geocodes this only when the latlon
        // text is empty.
        i.putExtra("add", streetField.getText().toString()+ " "+unitField.getText().toString()+" "+cityField.getText().toString());
        i.putExtra("VTMeterID",meterId);
        this.startActivity(i);
    }

}
