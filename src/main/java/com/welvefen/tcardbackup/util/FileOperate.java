/*
 * Walks the external storage tree depth first and collects the absolute paths of files whose
 * lower-cased path ends with a suffix and, for zips, also contains a tag. A set of canonical paths
 * stops the walk from entering any directory twice.
 */
package com.welvefen.tcardbackup.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Finds backup files on the SD card.
 */
public class FileOperate {

	/**
	 * The absolute paths of the SD card's files whose names end in suffix, in any letter case.
	 */
	public static ArrayList<String> searchEndsWithFilePath(String suffix) {
		ArrayList<String> paths = new ArrayList<String>();
		search(Environment.getExternalStorageDirectory(), suffix.toLowerCase(),
				null, paths, new HashSet<String>());
		return paths;
	}

	/**
	 * The absolute paths of the SD card's .zip files whose path holds tag.
	 */
	public static ArrayList<String> searchZipFilePath(String tag) {
		ArrayList<String> paths = new ArrayList<String>();
		search(Environment.getExternalStorageDirectory(), ".zip",
				tag.toLowerCase(), paths, new HashSet<String>());
		return paths;
	}

	/**
	 * Each directory is searched once, by its canonical path, so that a symbolic link back to an
	 * ancestor ends.
	 */
	private static void search(File directory, String suffix, String tag,
			ArrayList<String> paths, HashSet<String> searched) {
		File[] files = directory.listFiles();
		// null means the path is not a listable directory, such as an unreadable one, so it is
		// skipped.
		if (files == null) {
			return;
		}
		try {
			if (!searched.add(directory.getCanonicalPath())) {
				return;
			}
		} catch (IOException e) {
			// A directory whose canonical path cannot be resolved is skipped along with its
			// subtree.
			return;
		}
		for (File file : files) {
			String path = file.getAbsolutePath();
			if (file.isDirectory()) {
				search(file, suffix, tag, paths, searched);
			} else if (path.toLowerCase().endsWith(suffix)
					&& (tag == null || path.toLowerCase().contains(tag))) {
				// Both the suffix and the tag test use the whole lower-cased path, so a tag in a
				// directory name matches every zip below it; paths are added in listFiles order.
				paths.add(path);
			}
		}
	}
}
