package com.zaldenex.hydrolinkmobile.dialog;

import a.a_2;
import a.e_2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.app.g;

/**
 * Simple progress dialog with cancel button that returns Observable. Does not depend on any
 * Activity, will work with any {@link android.support.v4.app.g}.
 * 
 * @see ErrorDialogFragment
 */
public class ProgressDialogFragment extends f implements a_2.a_3<Void> {
	public static final String TAG = ProgressDialogFragment.class.toString();

	/** Subscriber received through {@link #a(e_2)} method. */
	private e_2<? super Void> subscriber;

	/**
	 * Title and message are stored as arguments and read back in c(). A title of 0 shows no title.
	 */
	public static a_2<Void> showProgress(g fragmentManager, int titleRes,
			int messageRes) {
		ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleRes);
		args.putInt("message", messageRes);
		progressDialogFragment.g(args);

		progressDialogFragment.a(fragmentManager, 0);

		return a_2.a(progressDialogFragment);
	}

	@Override
	public void F() {
		// Cancel in-progress task if this fragments gets destroyed.
		if (subscriber != null && !subscriber.d())
			subscriber.c();
		super.F();
	}

	@Override
	public void j() {
		// Keep the dialog's dismiss message from firing while the view is torn down.
		if (e() != null && A())
			e().setDismissMessage(null);
		super.j();
	}

	@Override
	public void a(e_2<? super Void> s) {
		// Dismiss this dialog when the subscriber unsubscribes.
		s.a(a.j.d.a(new a.c.a_2() {
			@Override
			public void a() {
				// Dismiss only while the fragment and its activity are still alive.
				if (!w() && !x() && q() != null
						&& !q().isFinishing())
					d();
			}
		}));

		// The subscriber is stored before the next call. c() adds the cancel button only if
		// subscriber is already set when it runs.
		subscriber = s;
		a(n().s(), TAG);
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		e(true);
		b(false);
		ProgressDialog dialog = new ProgressDialog(q());
		int title = l().getInt("title");

		if (title != 0)
			dialog.setTitle(title);
		// The message id is resolved to text here, while the title is set directly by its id.
		dialog.setMessage(a(l().getInt("message")));

		// Provide a cancel button only when there is a subscriber.
		if (subscriber != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Cancel click emits a null and completes an observable.
					if (!subscriber.d()) {
						subscriber.a((Void) null);
						subscriber.a();
					}
				}
			});
		}

		// Indeterminate, because no progress value is ever set on this dialog.
		dialog.setIndeterminate(true);

		return dialog;
	}
}
