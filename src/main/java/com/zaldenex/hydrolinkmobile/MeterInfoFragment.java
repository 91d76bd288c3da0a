/*
 * Concrete form of the meter detail screen: it inflates the meter info layout, hands the info text
 * view to the parent through a view-change notifier, and maps options menu items to the parent's
 * actions. onCreate registers this fragment with its own notifier, onViewCreated fires it so
 * onViewChanged can look the view up in rootView, and onDestroyView drops both view references.
 */
package com.zaldenex.hydrolinkmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class MeterInfoFragment extends MeterDetailFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

	public static MeterInfoFragment.Builder newBuilder() {
		return new MeterInfoFragment.Builder();
	}

	/**
	 * Builder whose arg calls fill the argument bundle that build attaches to a new instance.
	 */
	public static class Builder extends org.androidannotations.api.builder.FragmentBuilder<Builder, MeterDetailFragment> {
		@Override
		public MeterDetailFragment build() {
			MeterInfoFragment fragment = new MeterInfoFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}

	private View rootView;    // root view used to look up the child views

	private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();

	// registers this fragment for view change notifications and enables the options menu
	private void injectDependencies(Bundle savedInstanceState) {
		org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base Fragment returns no view, so the layout is normally inflated here; a view
		// returned by a parent is used as it is.
		View itemView = super.onCreateView(inflater, container, savedInstanceState);
		if (itemView == null) {
			rootView = inflater.inflate(R.layout.fragment_meter_info, container, false);
		} else {
			rootView = itemView;
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The static notifier is swapped for this fragment's own while registering and the
		// previous one is restored afterwards, so the listener is registered only on injector.
		org.androidannotations.api.view.OnViewChangedNotifier defaultInjector = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(defaultInjector);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.meter_info_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView has stored rootView, which the lookup in onViewChanged depends
		// on.
		injector.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
	}

	@Override
	public void onViewChanged(org.androidannotations.api.view.HasViews views) {
		infoView = (TextView) views.internalFindViewById(R.id.meterInfoTextView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.action_change_addressVT) {
			openAddressEditor();
		} else if (itemId == R.id.action_openMapsVT) {
			openMapsSearch();
		} else if (itemId == R.id.action_changeAddFromMapVT) {
			openMap();
		} else if (itemId == R.id.action_manual_measure) {
			showManualMeasureDialog();
		} else {
			// Items not listed here go to the parent; handled ones report true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null when no view exists, before creation or after destruction.
		return rootView == null ? null : (T) rootView.findViewById(id);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing both references leaves the parent's info view null once the view is gone.
		rootView = null;
		infoView = null;
	}
}
