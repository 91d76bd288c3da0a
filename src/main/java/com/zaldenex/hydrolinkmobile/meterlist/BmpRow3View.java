/*
 * A list row view built from list_row_bmp_3 that offers the same text setters as BmpRow2View and
 * shows two parity markers by swapping their background drawable. Each setter looks up its child
 * by id on every call, so all of them depend on the constructor's inflate having run.
 */
package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.R;

public class BmpRow3View extends FrameLayout {
	public BmpRow3View(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.list_row_bmp_3, this);
	}

	public void setName(String name) {
		TextView textView = (TextView) findViewById(R.id.name_textview);

		textView.setText(name);
	}

	public void setIdent(String ident) {
		TextView identTextView = (TextView) findViewById(R.id.id_view);
		identTextView.setText(ident);
	}

	public void setVersion(String version) {
		TextView versionTextView = (TextView) findViewById(R.id.version_textview);
		versionTextView.setText(version);
	}

	/**
	 * Writes to data1_textview, while setU writes to data2_textview.
	 */
	public void setC(String text) {
		TextView data1Textview = (TextView) findViewById(R.id.data1_textview);
		data1Textview.setText(text);
	}

	public void setU(String text) {
		TextView data2Textview = (TextView) findViewById(R.id.data2_textview);
		data2Textview.setText(text);
	}

	public void setRadioSerial(String radioSerialText) {
		TextView radioTextview = (TextView) findViewById(R.id.radio_textview);
		radioTextview.setText(radioSerialText);
	}

	public void setNote(String noteText) {
		TextView noteTextview = (TextView) findViewById(R.id.note_textview);
		noteTextview.setText(noteText);
	}
	
	/**
	 * The three UCn setters each fill a separate view: ucn_textview, ucn1_textview and
	 * ucn2_textview.
	 */
	public void setUCn(String text) {
		TextView ucnTextview = (TextView) findViewById(R.id.ucn_textview);
		ucnTextview.setText(text);
	}
	
	public void setUCn1(String text) {
		TextView ucnTextview1 = (TextView) findViewById(R.id.ucn1_textview);
		ucnTextview1.setText(text);
	}
	
	public void setUCn2(String text) {
		TextView ucnTextview2 = (TextView) findViewById(R.id.ucn2_textview);
		ucnTextview2.setText(text);
	}

	/**
	 * True gives shape_p0 the telegram_rkp1_shape background, and false gives it
	 * telegram_ghost_shape.
	 */
	public void setP0Shape(boolean parityPresent) {
		View rkp1Shape = findViewById(R.id.shape_p0);

		if (parityPresent)
			rkp1Shape.setBackgroundResource(R.drawable.telegram_rkp1_shape);
		else
			rkp1Shape.setBackgroundResource(R.drawable.telegram_ghost_shape);
	}
	
	/**
	 * True gives shape_p1 telegram_rkr2_shape, the same drawable BmpRow2View uses for its RKR2
	 * marker; false falls back to telegram_ghost_shape.
	 */
	public void setP1Shape(boolean parityPresent) {
		View rkp2Shape = findViewById(R.id.shape_p1);

		if (parityPresent)
			rkp2Shape.setBackgroundResource(R.drawable.telegram_rkr2_shape);
		else
			rkp2Shape.setBackgroundResource(R.drawable.telegram_ghost_shape);
	}
}
