/*
 * Stand-in for the phone's contacts store (authority ContactsContract.AUTHORITY), which only a
 * device has. It keeps raw contacts and their data rows in memory and serves what the app calls:
 * a query of Contacts.CONTENT_URI (a row per contact, its lookup key being its raw contact's id),
 * each contact's vCard 2.1 through openAssetFile on Contacts.CONTENT_VCARD_URI/lookup key, and
 * inserts of RawContacts and Data rows (applyBatch with back references goes through insert).
 */
package phonestores;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsStore extends ContentProvider {

	private final List<Long> mRawContactIds = new ArrayList<Long>();
	private final List<ContentValues> mDataRows = new ArrayList<ContentValues>();
	private long mNextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order are ignored, and the cursor always has just _ID and
		// LOOKUP_KEY, one row per raw contact; the real contacts provider honours all three.
		MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID,
				Contacts.LOOKUP_KEY });
		for (Long id : mRawContactIds) {
			cursor.addRow(new Object[] { id, String.valueOf(id) });
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = mNextId++;
		// Any URI not under raw_contacts is stored as a data row unchecked, whereas the real
		// provider rejects URIs it does not know.
		if (uri.getPath().startsWith("/raw_contacts")) {
			mRawContactIds.add(id);
		} else {
			mDataRows.add(new ContentValues(values));
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), "contact.vcf");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(vCard(Long.parseLong(uri.getLastPathSegment())).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
				ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	/**
	 * Only name, nickname, phone, email, organization and website rows are written. Other kinds
	 * the real provider exports, such as postal addresses, are dropped.
	 */
	private synchronized String vCard(long rawContactId) {
		StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
		for (ContentValues row : mDataRows) {
			if (row.getAsLong(Data.RAW_CONTACT_ID) != rawContactId) {
				continue;
			}
			String mimeType = row.getAsString(Data.MIMETYPE);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				String n = text(row, StructuredName.FAMILY_NAME) + ";"
						+ text(row, StructuredName.GIVEN_NAME) + ";"
						+ text(row, StructuredName.MIDDLE_NAME) + ";"
						+ text(row, StructuredName.PREFIX) + ";"
						+ text(row, StructuredName.SUFFIX);
				line(card, "N", n.equals(";;;;") ? "" : n);
				line(card, "FN", text(row, StructuredName.DISPLAY_NAME));
			} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
				line(card, "NICKNAME", text(row, Nickname.NAME));
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				line(card, "TEL;" + phoneType(row.getAsInteger(Phone.TYPE)),
						text(row, Phone.NUMBER));
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				line(card, "EMAIL;" + emailType(row.getAsInteger(Email.TYPE)),
						text(row, Email.ADDRESS));
			} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
				line(card, "ORG", text(row, Organization.COMPANY));
				line(card, "TITLE", text(row, Organization.TITLE));
			} else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
				line(card, "URL", text(row, Website.URL));
			}
		}
		return card.append("END:VCARD\r\n").toString();
	}

	private static String text(ContentValues row, String column) {
		String value = row.getAsString(column);
		return value == null ? "" : value;
	}

	/** Leaves out empty values; non-ASCII text is marked as UTF-8. */
	private static void line(StringBuilder card, String name, String value) {
		if (value.length() == 0) {
			return;
		}
		card.append(name);
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) > 127) {
				card.append(";CHARSET=UTF-8");
				break;
			}
		}
		card.append(':').append(value).append("\r\n");
	}

	private static String phoneType(Integer type) {
		switch (type == null ? Phone.TYPE_OTHER : type) {
		case Phone.TYPE_MOBILE:
			return "CELL";
		case Phone.TYPE_HOME:
			return "HOME";
		case Phone.TYPE_WORK:
			return "WORK";
		case Phone.TYPE_FAX_WORK:
			return "WORK;FAX";
		case Phone.TYPE_FAX_HOME:
			return "HOME;FAX";
		case Phone.TYPE_PAGER:
			return "PAGER";
		default:
			return "VOICE";
		}
	}

	private static String emailType(Integer type) {
		switch (type == null ? Email.TYPE_OTHER : type) {
		case Email.TYPE_HOME:
			return "HOME";
		case Email.TYPE_WORK:
			return "WORK";
		case Email.TYPE_MOBILE:
			return "CELL";
		default:
			return "INTERNET";
		}
	}

	/**
	 * getType, update and delete do nothing here (null or 0), unlike the real provider.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
