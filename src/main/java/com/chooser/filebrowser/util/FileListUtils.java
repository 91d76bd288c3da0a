/*
 * Holds shared, stateless constants for listing a folder. Each filter admits one kind of entry,
 * directories or regular files, and drops hidden ones, and the comparator orders the accepted
 * entries by name alone.
 */
package com.chooser.filebrowser.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

/**
 * Filters and order used by FileListLoader: visible directories, visible files, names compared
 * without regard to case.
 */
public final class FileListUtils {

	public static final FileFilter dirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && !file.isHidden();
		}
	};

	public static final FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile() && !file.isHidden();
		}
	};

	public static final Comparator<File> comparator = new Comparator<File>() {
		@Override
		public int compare(File first, File second) {
			// Names that differ only in case, such as "Data" and "data", compare as 0.
			return first.getName().compareToIgnoreCase(second.getName());
		}
	};

	private FileListUtils() {
	}
}
