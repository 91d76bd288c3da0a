/*
 * A list row view from list_row_empty with five data rows: row 1 has a left and a right text cell,
 * and rows 2 to 5 have one cell each. Each setter finds its view by id on every call, so the
 * constructor's inflate must run first.
 */
package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.R;

public class EmptyRowView extends FrameLayout {
	public EmptyRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.list_row_empty, this);
	}
	
	/**
	 * The row 1 setters map to empty_row_data1_left and empty_row_data1_right; the remaining
	 * setters map to empty_row_data2 through empty_row_data5.
	 */
	public void setDataRowText1Left(String text) {
		TextView dataRowTextView1Left = (TextView) findViewById(R.id.empty_row_data1_left);
		dataRowTextView1Left.setText(text);
	}
	
	public void setDataRowText1Right(String text) {
		TextView dataRowTextView1Right = (TextView) findViewById(R.id.empty_row_data1_right);
		dataRowTextView1Right.setText(text);
	}
	
	public void setDataRowText2(String text) {
		TextView dataRowTextView2 = (TextView) findViewById(R.id.empty_row_data2);
		dataRowTextView2.setText(text);
	}
	
	public void setDataRowText3(String text) {
		TextView dataRowTextView3 = (TextView) findViewById(R.id.empty_row_data3);
		dataRowTextView3.setText(text);
	}
	
	public void setDataRowText4(String text) {
		TextView dataRowTextView4 = (TextView) findViewById(R.id.empty_row_data4);
		dataRowTextView4.setText(text);
	}
	
	public void setDataRowText5(String text) {
		TextView dataRowTextView5 = (TextView) findViewById(R.id.empty_row_data5);
		dataRowTextView5.setText(text);
	}
}
