/*
 * Describes one found backup file by its canonical path and modification time.
 */
package com.welvefen.tcardbackup.importvcard;

/**
 * A backup file found on the SD card: a vCard, or a linkman zip when isZip is set.
 */
public class VCardFile {

	private final String mCanonicalPath;
	private final long mLastModified;
	/**
	 * Public and mutable; it stays false until a caller sets it after construction.
	 */
	public boolean isZip;

	/** The name is not kept: the file list shows canonical paths. */
	public VCardFile(String name, String canonicalPath, long lastModified) {
		mCanonicalPath = canonicalPath;
		mLastModified = lastModified;
	}

	public String getCanonicalPath() {
		return mCanonicalPath;
	}

	public long getLastModified() {
		return mLastModified;
	}
}
