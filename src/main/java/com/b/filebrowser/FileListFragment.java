/*
 * Shows the contents of one folder as a list: the path comes from the fragment arguments or
 * defaults to external storage, a FileListLoader created in onCreateLoader lists it in the
 * background, and onLoadFinished hands the result to a FileListAdapter. The list starts hidden
 * behind a progress indicator and is shown once loading finishes. Clicks are forwarded to the host
 * activity, which must implement Callbacks, as onAttach enforces.
 */
package com.b.filebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.Loader;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

public class FileListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<File>> {

	public interface Callbacks {
		void onFileSelected(File file);
	}

	private FileListAdapter adapter;
	private String path;
	private Callbacks callbacks;

	/**
	 * Stores the path under the "path" key, which onCreate reads back.
	 */
	public static FileListFragment newInstance(String path) {
		FileListFragment fragment = new FileListFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Loader<List<File>> onCreateLoader(int i, Bundle bundle) {
		return new FileListLoader(getActivity(), path);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a clear message when the activity lacks Callbacks, instead
			// of at the first click.
			callbacks = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new FileListAdapter(getActivity());
		// Falls back to the external storage root only when there are no arguments at all; a null
		// passed to newInstance stays null.
		path = (
				(getArguments() != null)
						? getArguments().getString("path")
						: Environment.getExternalStorageDirectory().getAbsolutePath()
		);
	}

	@Override
	public void onLoaderReset(Loader<List<File>> loader) {
		adapter.clear();
	}

	@Override
	public void onLoadFinished(Loader<List<File>> loader, List<File> files) {
		// A null result, which the loader delivers when path is null, leaves the adapter as it is
		// so the empty text shows.
		if (files != null) {
			adapter.setFiles(files);
		}
		// Animates the list in only while the fragment is resumed.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileListAdapter adapter = (FileListAdapter) l.getAdapter();
		if (adapter != null) {
			File file = adapter.getFile(position);
			// Changing path here does not reload this list, because onCreateLoader reads it only
			// when loader 0 is first created.
			path = file.getAbsolutePath();
			callbacks.onFileSelected(file);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A null path means no storage; otherwise an empty list means an empty folder.
		if (path != null) {
			setEmptyText(getString(R.string.empty_directory));
		} else {
			setEmptyText(getString(R.string.no_storage));
		}
		setListAdapter(adapter);

		// start with an progress indicator
		setListShown(false);

		// initLoader reuses loader 0 if it already exists, so its cached result is redelivered
		// instead of loading again.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}
}
