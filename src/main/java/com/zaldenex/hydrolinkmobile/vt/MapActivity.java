package com.zaldenex.hydrolinkmobile.vt;

import android.support.v7.app.AppCompatActivity;

/**
 * Started from SetAddressActivity with the extras latlon, add and VTMeterID.
 */
public class MapActivity extends AppCompatActivity {
}
