/*
 * A list row that inflates list_row_amb into itself and offers one setter per text field, each
 * writing a string into a fixed TextView of that layout. MeterListAdapter fills it for ambient
 * telegrams with holder, ident, radio serial, temperature, humidity and the type label.
 */
package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.R;

public class AmbRowLayout extends FrameLayout {

    public AmbRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the layout's children to this FrameLayout, so every setter's findViewById
        // lookup depends on this running first. The ids form a row/left-right grid: row0 holds
        // name and temperature, row1 ident and humidity, row2 radio serial and type.
        inflate(getContext(), R.layout.list_row_amb, this);
    }

    public void setHumidity(String valuesString) {
        ((TextView) findViewById(R.id.amb_row1_right)).setText(valuesString);
    }

    public void setIdent(String labelMeterIdent) {
        ((TextView) findViewById(R.id.amb_row1_left)).setText(labelMeterIdent);
    }

    public void setMeterType(String string) {
        ((TextView) findViewById(R.id.amb_row2_right)).setText(string);
    }

    public void setName(String labelHolder) {
        ((TextView) findViewById(R.id.amb_row0_left)).setText(labelHolder);
    }

    public void setRadioSerial(String labelRadioSerial) {
        ((TextView) findViewById(R.id.amb_row2_left)).setText(labelRadioSerial);
    }

    public void setTemperature(String valuesString) {
        ((TextView) findViewById(R.id.amb_row0_right)).setText(valuesString);
    }

}
