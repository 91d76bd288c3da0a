/*
 * A list row view from list_row_bmt that holds left and right text cells for rows 0 to 3 and only
 * a left cell for row 4. Each cell is filled by its own setter, which looks up the view by id on
 * every call.
 */
package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.R;

public class BmtRowView extends FrameLayout {
	public BmtRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.list_row_bmt, this);
	}

	public void setRow0Left(String text) {
		TextView row0Left = (TextView) findViewById(R.id.bmt_row0_left);
		row0Left.setText(text);
	}

	public void setRow0Right(String text) {
		TextView row0Right = (TextView) findViewById(R.id.bmt_row0_right);
		row0Right.setText(text);
	}
	
	/**
	 * The Spanned overload keeps styling spans on row 0's right cell. Because String does not
	 * implement Spanned, a bare null argument matches both overloads and will not compile without
	 * a cast.
	 */
	public void setRow0Right(Spanned text) {
		TextView row0Right = (TextView) findViewById(R.id.bmt_row0_right);
		row0Right.setText(text);
	}

	public void setRow1Left(String text) {
		TextView row1Left = (TextView) findViewById(R.id.bmt_row1_left);
		row1Left.setText(text);
	}

	public void setRow1Right(String text) {
		TextView row1Right = (TextView) findViewById(R.id.bmt_row1_right);
		row1Right.setText(text);
	}

	public void setRow2Left(String text) {
		TextView row2Left = (TextView) findViewById(R.id.bmt_row2_left);
		row2Left.setText(text);
	}

	public void setRow2Right(String text) {
		TextView row2Right = (TextView) findViewById(R.id.bmt_row2_right);
		row2Right.setText(text);
	}

	public void setRow3Left(String text) {
		TextView row3Left = (TextView) findViewById(R.id.bmt_row3_left);
		row3Left.setText(text);
	}

	public void setRow3Right(String text) {
		TextView row3Right = (TextView) findViewById(R.id.bmt_row3_right);
		row3Right.setText(text);
	}
	
	public void setRow4Left(String text) {
		TextView row4Left = (TextView) findViewById(R.id.bmt_row4_left);
		row4Left.setText(text);
	}
}
