/*
 * A list row view that inflates its own layout into itself and offers setters that fill its text
 * fields and mark which telegrams are present. Each setter looks up its child by id on every call
 * instead of keeping references, so all of them rely on the constructor's inflate having run.
 * Presence is shown in two ways: the RKN digits change text colour, while the RKR2 and RKR3
 * markers swap their background drawable.
 */
package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.R;

public class BmpRow2View extends FrameLayout {
	/**
	 * This (Context, AttributeSet) constructor is the one that layout inflation calls. inflate()
	 * attaches list_row_bmp_2 under this FrameLayout so the ids used below resolve.
	 */
	public BmpRow2View(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.list_row_bmp_2, this);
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
	 * Writes to data1_textview; setU below writes to data2_textview.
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
	 * setUCn, setUCn1 and setUCn2 fill three separate views: ucn_textview, ucn1_textview and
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
	 * True colours digit_rkn1 with bmp_digit_present and false with bmp_digit_not_present;
	 * setRKN2Shape to setRKN6Shape do the same for digits 2 to 6. Only the text colour changes,
	 * because this class never sets the digits' text.
	 */
	public void setRKN1Shape(boolean telegramPresent) {
		TextView digitRKN1 = (TextView) findViewById(R.id.digit_rkn1);

		if (telegramPresent) {
			digitRKN1.setTextColor(getResources().getColor(R.color.bmp_digit_present));
		} else {
			digitRKN1.setTextColor(getResources().getColor(R.color.bmp_digit_not_present));
		}
	}
	
	public void setRKN2Shape(boolean telegramPresent) {
		TextView digitRKN2 = (TextView) findViewById(R.id.digit_rkn2);

		if (telegramPresent) {
			digitRKN2.setTextColor(getResources().getColor(R.color.bmp_digit_present));
		} else {
			digitRKN2.setTextColor(getResources().getColor(R.color.bmp_digit_not_present));
		}
	}
	
	public void setRKN3Shape(boolean telegramPresent) {
		TextView digitRKN3 = (TextView) findViewById(R.id.digit_rkn3);

		if (telegramPresent) {
			digitRKN3.setTextColor(getResources().getColor(R.color.bmp_digit_present));
		} else {
			digitRKN3.setTextColor(getResources().getColor(R.color.bmp_digit_not_present));
		}
	}
	
	public void setRKN4Shape(boolean telegramPresent) {
		TextView digitRKN4 = (TextView) findViewById(R.id.digit_rkn4);

		if (telegramPresent) {
			digitRKN4.setTextColor(getResources().getColor(R.color.bmp_digit_present));
		} else {
			digitRKN4.setTextColor(getResources().getColor(R.color.bmp_digit_not_present));
		}
	}
	
	public void setRKN5Shape(boolean telegramPresent) {
		TextView digitRKN5 = (TextView) findViewById(R.id.digit_rkn5);

		if (telegramPresent) {
			digitRKN5.setTextColor(getResources().getColor(R.color.bmp_digit_present));
		} else {
			digitRKN5.setTextColor(getResources().getColor(R.color.bmp_digit_not_present));
		}
	}
	
	public void setRKN6Shape(boolean telegramPresent) {
		TextView digitRKN6 = (TextView) findViewById(R.id.digit_rkn6);

		if (telegramPresent) {
			digitRKN6.setTextColor(getResources().getColor(R.color.bmp_digit_present));
		} else {
			digitRKN6.setTextColor(getResources().getColor(R.color.bmp_digit_not_present));
		}
	}
	
	/**
	 * True gives the marker its own telegram_rkr2_shape background and false gives the shared
	 * telegram_ghost_shape, so an absent telegram keeps its slot with the ghost background.
	 */
	public void setRKR2Shape(boolean telegramPresent) {
		View rkr2Shape = findViewById(R.id.shape_rkr2);

		if (telegramPresent)
			rkr2Shape.setBackgroundResource(R.drawable.telegram_rkr2_shape);
		else
			rkr2Shape.setBackgroundResource(R.drawable.telegram_ghost_shape);
	}
	
	/**
	 * Same as setRKR2Shape, but for shape_rkr3 with telegram_rkr3_shape.
	 */
	public void setRKR3Shape(boolean telegramPresent) {
		View rkr3Shape = findViewById(R.id.shape_rkr3);

		if (telegramPresent)
			rkr3Shape.setBackgroundResource(R.drawable.telegram_rkr3_shape);
		else
			rkr3Shape.setBackgroundResource(R.drawable.telegram_ghost_shape);
	}
}
