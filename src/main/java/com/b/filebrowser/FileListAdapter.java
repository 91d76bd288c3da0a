/*
 * Feeds a ListView with rows built from a list of File objects, one TextView row per entry showing
 * the file name and a folder or file icon chosen by isDirectory. The list is replaced by setFiles
 * or emptied by clear, and each change calls notifyDataSetChanged so the view redraws.
 */
package com.b.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	private static final int folderIcon = R.drawable.ic_folder;
	private static final int fileIcon = R.drawable.ic_file;

	/**
	 * Holds the very list passed to setFiles, not a copy, so clear empties the caller's list as
	 * well.
	 */
	private List<File> files = new ArrayList<>();
	private final LayoutInflater inflater;

	public FileListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public File getFile(int position) {
		return files.get(position);
	}

	public void clear() {
		files.clear();
		notifyDataSetChanged();
	}

	public void setFiles(List<File> files) {
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int i) {
		return getFile(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids stay meaningful only until the list is replaced.
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		final View view;
		// Reuses a recycled row when the ListView passes one and inflates R.layout.file only
		// otherwise.
		if (convertView == null) {
			view = inflater.inflate(R.layout.file, parent, false);
		} else {
			view = convertView;
		}
		// The cast requires the root of R.layout.file to be a TextView, or it throws
		// ClassCastException.
		final TextView fileText = (TextView) view;
		File file = getFile(i);
		fileText.setText(file.getName());
		// Puts the icon on the left only; the zeros leave the other three sides without a
		// drawable.
		fileText.setCompoundDrawablesWithIntrinsicBounds(
				file.isDirectory() ? folderIcon : fileIcon, 0, 0, 0
		);
		return view;
	}
}
