/*
 * Lists a folder's entries on a background thread, directories first and then the other files,
 * each group sorted by FileListUtils.comparator. The result is cached in files and redelivered on
 * restart, while a FileObserver on the folder reports changes through onContentChanged, which
 * leads to a new load. Reset, cancellation and replacement of a result each stop that single
 * observer through stopWatching.
 */
package com.b.filebrowser;

import android.content.Context;
import android.os.FileObserver;

import com.chooser.filebrowser.util.FileListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileListLoader extends android.support.v4.content.AsyncTaskLoader<List<File>> {

	private String path;
	private List<File> files;
	private FileObserver fileObserver;

	public FileListLoader(Context context, String path) {
		super(context);
		this.path = path;
	}

	@Override
	public void deliverResult(List<File> files) {
		// A result that arrives after reset is neither cached nor delivered; only the observer is
		// stopped.
		if (isReset()) {
			stopWatching(files);
		} else {

			List<File> oldFiles = this.files;
			this.files = files;

			if (isStarted()) {
				super.deliverResult(files);
			}

			// Replacing an older list stops the observer, so watching resumes only at the next
			// onStartLoading.
			if (oldFiles != null && oldFiles != files) {
				stopWatching(oldFiles);
			}
		}
	}

	@Override
	public void onCanceled(List<File> files) {
		super.onCanceled(files);
		stopWatching(files);
	}

	/**
	 * Ignores its argument; each loader has one observer, which is stopped and dropped here.
	 */
	protected void stopWatching(List<File> files) {
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
	}

	@Override
	public List<File> loadInBackground() {
		return loadFiles();
	}

	public List<File> loadFiles() {
		ArrayList<File> files = new ArrayList<>();
		File folder = new File(path);
		File[] directories = folder.listFiles(FileListUtils.dirFilter);
		// listFiles returns null when the path is not a readable directory, so such a folder
		// yields an empty list rather than an exception.
		if (directories != null) {
			Arrays.sort(directories, FileListUtils.comparator);
			for (File dir : directories) {
				files.add(dir);
			}
		}
		File[] nonDirFiles = folder.listFiles(FileListUtils.fileFilter);
		if (nonDirFiles != null) {
			Arrays.sort(nonDirFiles, FileListUtils.comparator);
			for (File file : nonDirFiles) {
				files.add(file);
			}
		}
		return files;
	}

	@Override
	protected void onStartLoading() {
		// A null path delivers null at once, without loading or watching.
		if (path == null) {
			deliverResult(null);
		} else {
			if (files != null) {
				deliverResult(files);
			}
			// The observer is built once and restarted on every start; its mask covers entries
			// changing in the folder and the folder itself being deleted or moved.
			if (fileObserver == null) {
				fileObserver = new FileObserver(path, FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
						| FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
					@Override
					public void onEvent(int i, String path) {
						onContentChanged();
					}
				};
			}
			fileObserver.startWatching();
			// Loads only when a change was flagged while stopped or nothing is cached yet.
			if (takeContentChanged() || files == null) {
				forceLoad();
			}
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		// Drops the cache so the next start loads afresh.
		if (files != null) {
			stopWatching(files);
			files = null;
		}
	}
}
