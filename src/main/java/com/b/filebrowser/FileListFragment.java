package com.b.filebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.a.e;
import android.support.v4.app.u;
import android.support.v4.app.v;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

/**
 * Shows one directory's entries and reports a tapped entry to the host activity, which must
 * implement Callbacks.
 */
public class FileListFragment extends u implements v.a_2<List<File>> {

	public interface Callbacks {
		void onFileSelected(File file);
	}

	private FileListAdapter adapter;
	private String path;
	private Callbacks callbacks;

	public static FileListFragment newInstance(String path) {
		FileListFragment fragment = new FileListFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.g(args);
		return fragment;
	}

	@Override
	public e<List<File>> a(int i, Bundle bundle) {
		return new FileListLoader(q(), path);
	}

	@Override
	public void a(Activity activity) {
		super.a(activity);
		try {
			// A host without Callbacks fails here, with a message naming the activity.
			callbacks = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
		}
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		adapter = new FileListAdapter(q());
		// Without arguments, the path falls back to the external storage root.
		path = (
				(l() != null)
						? l().getString("path")
						: Environment.getExternalStorageDirectory().getAbsolutePath()
		);
	}

	@Override
	public void a(e<List<File>> eListLoader) {
		adapter.clear();
	}

	@Override
	public void a(e<List<File>> eListLoader, List<File> files) {
		// A null result leaves the entries already shown in place.
		if (files != null) {
			adapter.setFiles(files);
		}
		if (y()) {
			a(true);
		} else {
			b(true);
		}
	}

	@Override
	public void a(ListView l, View v, int position, long id) {
		FileListAdapter adapter = (FileListAdapter) l.getAdapter();
		if (adapter != null) {
			File file = adapter.getFile(position);
			// Stores the tapped entry's path before notifying the host.
			path = file.getAbsolutePath();
			callbacks.onFileSelected(file);
		}
	}

	@Override
	public void d(Bundle savedInstanceState) {
		// A null path shows the no-storage message instead of the empty-directory one.
		if (path != null) {
			a(a(R.string.empty_directory));
		} else {
			a(a(R.string.no_storage));
		}
		a(adapter);

		// start with an progress indicator
		a(false);

		B().a(0, null, this);
		super.d(savedInstanceState);
	}
}
