/*
 * Reads text messages into SmsMessage lists from two sources: getMessages queries the SMS content
 * provider, and getBackup parses VMSG records. getMessages writes the time as "yyyy/MM/dd
 * HH:mm:ss" text, which dateToTime turns back into millis.
 */
package com.welvefen.tcardbackup.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads the SMS store and the .vmg backups that VCardIO and BackService write.
 */
public class SmsUtil {

	/**
	 * The default SMS backup, beside StringUtil.contactsAddress. Resolved once, when the class
	 * loads.
	 */
	public final static String vmgAddress = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/ct_backup/sms.vmg";

	public final static Uri smsUri = Uri.parse("content://sms");

	/**
	 * The text of a record's "Date " line; dateToTime reads it back.
	 */
	private static final String VTIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * A timestamp for the dated backup files, e.g. "20261216083000".
	 */
	public static String getDate() {
		// Uses the device's default time zone and locale, as SimpleDateFormat does when built from
		// a pattern alone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Every message of the SMS store, in the store's order. An empty list when there are none.
	 */
	public static ArrayList<SmsMessage> getMessages(Context context) {
		ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
		// The projection's order fixes the column indexes read below: 0 address, 1 date, 2 type, 3
		// body.
		Cursor cursor = context.getContentResolver().query(smsUri,
				new String[] { "address", "date", "type", "body" }, null, null,
				null);
		// query can return null, for instance when no provider answers the uri; an empty list is
		// returned then.
		if (cursor == null) {
			return messages;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(VTIME_FORMAT);
			while (cursor.moveToNext()) {
				SmsMessage message = new SmsMessage();
				message.setTEL(cursor.getString(0));
				// The date column holds epoch millis. They become local-time text here, and
				// dateToTime reverses that in the same zone.
				message.setVTIME(format.format(new Date(cursor.getLong(1))));
				message.setMESSAGE_TYPE(cursor.getString(2));
				message.setVBODY(cursor.getString(3));
				messages.add(message);
			}
		} finally {
			cursor.close();
		}
		return messages;
	}

	/**
	 * Parses the VMSG records of every file. A field that a record lacks stays null. Lines between
	 * the "Date " line and END:VBODY make up the body, joined by line breaks.
	 */
	public static ArrayList<SmsMessage> getBackup(ArrayList<String> paths) {
		ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
		for (String path : paths) {
			BufferedReader reader = null;
			try {
				// Backups are read as UTF-8. An IOException ends only that file, keeping the
				// messages already added and going on with the next path.
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(path), "UTF-8"));
				SmsMessage message = null;
				boolean inBody = false;
				StringBuilder body = null;
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are matched exactly, without trimming or case folding. A new
					// BEGIN:VMSG discards a record that had no END:VMSG.
					if (line.equals("BEGIN:VMSG")) {
						message = new SmsMessage();
						inBody = false;
					} else if (message == null) {
						continue;
					} else if (inBody) {
						if (line.equals("END:VBODY")) {
							inBody = false;
							if (body != null) {
								message.setVBODY(body.toString());
							}
						} else if (body == null && message.getVTIME() == null
								&& line.startsWith("Date ")) {
							// Only the first "Date " line that comes before any body text is taken
							// as the time; a later one becomes body text.
							message.setVTIME(line.substring(5));
						} else if (body == null) {
							body = new StringBuilder(line);
						} else {
							// "Hi" followed by "there" gives "Hi\nthere"; an empty body leaves
							// VBODY null.
							body.append('\n').append(line);
						}
					} else if (line.startsWith("X-MESSAGE-TYPE:")) {
						// Each substring offset is its prefix's length: 15 for "X-MESSAGE-TYPE:",
						// 10 for "X-MA-TYPE:" and 4 for "TEL:".
						message.setMESSAGE_TYPE(line.substring(15));
					} else if (line.startsWith("X-MA-TYPE:")) {
						message.setMA_TYPE(line.substring(10));
					} else if (line.startsWith("TEL:")) {
						message.setTEL(line.substring(4));
					} else if (line.equals("BEGIN:VBODY")) {
						inBody = true;
						// With body cleared, a record with two non-empty VBODY blocks keeps only
						// the last.
						body = null;
					} else if (line.equals("END:VMSG")) {
						messages.add(message);
						message = null;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return messages;
	}

	/**
	 * The millis of a "Date " text that getMessages wrote; 0 when the text is not such a date.
	 */
	public static long dateToTime(String date) {
		try {
			return new SimpleDateFormat(VTIME_FORMAT).parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// 0 marks text that does not parse, such as a backup's Date line in another format.
			return 0;
		}
	}
}
