/*
 * Writes each entry to the contacts store as soon as it is reported, one applyBatch per entry, and
 * records the new raw contact's uri. A failed insert is logged and skipped, so later entries still
 * go in and the failed one leaves no mark in the uri list.
 */
package com.welvefen.tcardbackup.importvcard;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Inserts each entry into the contacts store as a raw contact with its data rows, in one
 * applyBatch.
 */
public class VCardEntryCommitter implements VCardEntryHandler {

	private static final String LOG_TAG = "VCardEntryCommitter";

	private final ContentResolver mContentResolver;
	private final ArrayList<Uri> mCreatedUris = new ArrayList<Uri>();

	public VCardEntryCommitter(ContentResolver resolver) {
		mContentResolver = resolver;
	}

	public void onStart() {
	}

	public void onEntryCreated(VCardEntry entry) {
		try {
			ContentProviderResult[] results = mContentResolver.applyBatch(
					ContactsContract.AUTHORITY, entry.constructInsertOperations());
			// Result 0 belongs to the raw contact insert that constructInsertOperations puts
			// first.
			mCreatedUris.add(results[0].uri);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not insert a contact: " + e);
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG, "Could not insert a contact: " + e);
		}
	}

	public void onEnd() {
	}

	/**
	 * The created raw contacts' uris, in the order of their vCards.
	 */
	public ArrayList<Uri> getCreatedUris() {
		// The live list is returned, not a copy; it grows as entries are committed.
		return mCreatedUris;
	}
}
