/*
 * Resolves a meter's position, writes a reverse-geocoded address back for it and finishes at once
 * without setting a layout. The point is parsed from the latlon extra or geocoded from the add
 * extra, both sent by SetAddressActivity.openMaps. The first reverse-geocode hit supplies street,
 * number and city to updateMeterAddress for VTMeterID. With no hit, or on any I/O or runtime
 * failure, a toast reports that no address was found.
 */
package com.zaldenex.hydrolinkmobile.vt;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;

import java.io.IOException;
import java.util.List;

public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String latLon = getIntent().getStringExtra("latlon");
        String address = getIntent().getStringExtra("add");
        long meterId = getIntent().getLongExtra("VTMeterID", -1);
        Geocoder geocoder = new Geocoder(this);
        Address place = null;
        try {
            double latitude;
            double longitude;
            // The point comes from "lat,lon" when given, otherwise from looking the address up.
            if (!Strings.isNullOrEmpty(latLon)) {
                // Expects dot decimals, e.g. 45.1, 9.2 gives 45.1 and 9.2; fewer than two parts or
                // unparsable numbers throw and land in the catch below.
                String[] parts = latLon.split(",");
                latitude = Double.parseDouble(parts[0].trim());
                longitude = Double.parseDouble(parts[1].trim());
            } else {
                List<Address> found = geocoder.getFromLocationName(Strings.nullToEmpty(address), 1);
                // An empty result makes get(0) throw, which the catch below handles.
                Address point = found.get(0);
                latitude = point.getLatitude();
                longitude = point.getLongitude();
            }
            List<Address> places = geocoder.getFromLocation(latitude, longitude, 1);
            if (!places.isEmpty()) {
                place = places.get(0);
                // latlon is rewritten as lat,lon from the parsed doubles, so the stored text
                // always uses the Double string form.
                MeterRepository.updateMeterAddress(getContentResolver(), meterId, latitude + "," + longitude,
                        place.getThoroughfare(), place.getSubThoroughfare(), place.getLocality());
            }
        } catch (IOException | RuntimeException e) {
            place = null;
        }
        if (place == null) {
            Toast.makeText(this, R.string.map_no_address, Toast.LENGTH_LONG).show();
        }
        // finish runs on every path, so the activity never stays on screen.
        finish();
    }
}
