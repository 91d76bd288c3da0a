/*
 * A list row for BMP telegram groups, inflated from list_row_bmp_1. It holds text setters for
 * labels and readings, and four boolean setters that switch an indicator view between its own
 * telegram_*_shape drawable and the shared ghost drawable. MeterListAdapter resets all four
 * indicators to false and then sets true for each status code found among the meter's telegrams,
 * so a recycled row never keeps old indicators.
 */
package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.R;

public class BmpRowLayout extends FrameLayout {
    
	public BmpRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating into this is what makes every findViewById below succeed; without it each
		// setter would get a null view.
		inflate(getContext(), R.layout.list_row_bmp_1, this);
	}
	
	public void setC(String value) {
		((TextView) this.findViewById(R.id.data1_textview)).setText(value);
	}
	
	public void setIdent(String value) {
		((TextView) this.findViewById(R.id.id_view)).setText(value);
	}
	
	public void setName(String value) {
		((TextView) this.findViewById(R.id.name_textview)).setText(value);
	}
	
	public void setNote(String value) {
		((TextView) this.findViewById(R.id.note_textview)).setText(value);
	}
	
	/**
	 * True paints the indicator with its own drawable and false with the ghost drawable, so the
	 * view always has a background and "off" stays visible as a placeholder. The three RKR setters
	 * below follow the same pattern.
	 */
	public void setRKP1Shape(boolean value) {
		View rkp1 = this.findViewById(R.id.shape_rkp1);
		if (value) {
			rkp1.setBackgroundResource(R.drawable.telegram_rkp1_shape);
		} else {
			rkp1.setBackgroundResource(R.drawable.telegram_ghost_shape);
		}
	}
	
	public void setRKR1Shape(boolean value) {
		View rkr1 = this.findViewById(R.id.shape_rkr1);
		if (value) {
			rkr1.setBackgroundResource(R.drawable.telegram_rkr1_shape);
		} else {
			rkr1.setBackgroundResource(R.drawable.telegram_ghost_shape);
		}
	}

	public void setRKR2Shape(boolean value) {
		View rkr2 = this.findViewById(R.id.shape_rkr2);
		if (value) {
			rkr2.setBackgroundResource(R.drawable.telegram_rkr2_shape);
		} else {
			rkr2.setBackgroundResource(R.drawable.telegram_ghost_shape);
		}
	}

	public void setRKR3Shape(boolean value) {
		View rkr3 = this.findViewById(R.id.shape_rkr3);
		if (value) {
			rkr3.setBackgroundResource(R.drawable.telegram_rkr3_shape);
		} else {
			rkr3.setBackgroundResource(R.drawable.telegram_ghost_shape);
		}
	}

	/**
	 * Receives a full label from the adapter, such as the radio label joined with the serial, not
	 * a bare serial.
	 */
	public void setRadioSerial(String value) {
		((TextView) this.findViewById(R.id.radio_textview)).setText(value);
	}

	/**
	 * The adapter passes the first U value of the group with " [U]" appended; setC gets " [C]" the
	 * same way.
	 */
	public void setU(String value) {
		((TextView) this.findViewById(R.id.data2_textview)).setText(value);
	}
	
	/**
	 * setUCn, setUCn1 and setUCn2 show the group's first UCn, UCn1 and UCn2 values as given, with
	 * no suffix.
	 */
	public void setUCn(String value) {
		((TextView) this.findViewById(R.id.ucn_textview)).setText(value);
	}

	public void setUCn1(String value) {
		((TextView) this.findViewById(R.id.ucn1_textview)).setText(value);
	}

	public void setUCn2(String value) {
		((TextView) this.findViewById(R.id.ucn2_textview)).setText(value);
	}

	public void setVersion(String value) {
		((TextView) this.findViewById(R.id.version_textview)).setText(value);
	}

}
