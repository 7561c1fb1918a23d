/*
 * Stand-in for the phone's SMS store (authority "sms"), which only a device has. It keeps the
 * messages in memory: a query of content://sms gives the asked columns of every message, insert
 * adds one, delete of content://sms removes them all and of content://sms/id that one.
 */
package phonestores;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmsStore extends ContentProvider {

	private final List<ContentValues> mRows = new ArrayList<ContentValues>();
	private long mNextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Selection, its arguments and sort order are ignored, so every message comes back in
		// insertion order, unlike the real SMS provider.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : mRows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		long id = mNextId++;
		row.put("_id", id);
		mRows.add(row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		int count = 0;
		for (Iterator<ContentValues> rows = mRows.iterator(); rows.hasNext();) {
			ContentValues row = rows.next();
			if (segments.isEmpty() || segments.size() == 1
					&& segments.get(0).equals(row.getAsString("_id"))) {
				rows.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Changes nothing and returns 0, unlike the real provider.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
