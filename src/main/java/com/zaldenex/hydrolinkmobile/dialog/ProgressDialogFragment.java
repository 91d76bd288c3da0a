package com.zaldenex.hydrolinkmobile.dialog;

import rx.Observable;
import rx.Subscriber;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Simple progress dialog with cancel button that returns Observable. Does not depend on any
 * Activity, will work with any {@link android.support.v4.app.Fragment}.
 * 
 * @see ErrorDialogFragment
 */
public class ProgressDialogFragment extends DialogFragment implements Observable.OnSubscribe<Void> {
	public static final String TAG = ProgressDialogFragment.class.toString();

	/** Subscriber received through {@link #call(Subscriber)} method. */
	private Subscriber<? super Void> subscriber;

	/**
	 * Title and message are stored as arguments and read back in onCreateDialog(). A title of 0 shows no title.
	 */
	public static Observable<Void> showProgress(Fragment fragment, int titleRes,
			int messageRes) {
		ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleRes);
		args.putInt("message", messageRes);
		progressDialogFragment.setArguments(args);

		progressDialogFragment.setTargetFragment(fragment, 0);

		return Observable.create(progressDialogFragment);
	}

	@Override
	public void onDestroy() {
		// Cancel in-progress task if this fragments gets destroyed.
		if (subscriber != null && !subscriber.isUnsubscribed())
			subscriber.unsubscribe();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Keep the dialog's dismiss message from firing while the view is torn down.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void call(Subscriber<? super Void> s) {
		// Dismiss this dialog when the subscriber unsubscribes.
		s.add(rx.subscriptions.BooleanSubscription.create(new rx.functions.Action0() {
			@Override
			public void call() {
				// Dismiss only while the fragment and its activity are still alive.
				if (!isRemoving() && !isDetached() && getActivity() != null
						&& !getActivity().isFinishing())
					dismissAllowingStateLoss();
			}
		}));

		// The subscriber is stored before the next call. onCreateDialog() adds the cancel button only if
		// subscriber is already set when it runs.
		subscriber = s;
		show(getTargetFragment().getFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setRetainInstance(true);
		setCancelable(false);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		int title = getArguments().getInt("title");

		if (title != 0)
			dialog.setTitle(title);
		// The message id is resolved to text here, while the title is set directly by its id.
		dialog.setMessage(getString(getArguments().getInt("message")));

		// Provide a cancel button only when there is a subscriber.
		if (subscriber != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Cancel click emits a null and completes an observable.
					if (!subscriber.isUnsubscribed()) {
						subscriber.onNext(null);
						subscriber.onCompleted();
					}
				}
			});
		}

		// Indeterminate, because no progress value is ever set on this dialog.
		dialog.setIndeterminate(true);

		return dialog;
	}
}
