/*
 * Drives the SMS row of the Restore tab: dialog choice 0 reads SmsUtil.vmgAddress, and choice 1
 * lists the .vmg files found on the SD card. Input files are built from record, which follows the
 * layout that the SMS backup writes. The result is read back from SmsUtil.smsUri as sorted
 * address|date|type|body strings, so the store's row order does not matter.
 */
package com.welvefen.tcardbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;

import com.welvefen.tcardbackup.util.SmsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import phonestores.SmsStore;

/** Restoring SMS from the default file or from searched files. */
public class RestoreSmsTest extends AppTest {

	static final String DATE = "2023/11/14 22:13:20";

	/** The SMS store's messages as "address|date|type|body", sorted. */
	List<String> messages() {
		List<String> messages = new ArrayList<String>();
		try (Cursor cursor = resolver().query(SmsUtil.smsUri,
				new String[] { "address", "date", "type", "body" }, null, null, null)) {
			while (cursor.moveToNext()) {
				messages.add(cursor.getString(0) + "|" + cursor.getLong(1) + "|"
						+ cursor.getString(2) + "|" + cursor.getString(3));
			}
		}
		// Sorting makes the comparison independent of the store's row order.
		Collections.sort(messages);
		return messages;
	}

	/** Restore tab, SMS, OK, then a choice of the dialog. */
	AlertDialog restoreSms(int choice) {
		runTab(R.id.Img_Btn_Import, R.id.Recovery_ListView, 1);
		return choose(choice);
	}

	static String record(String tel, String body) {
		// LF line ends, message type 1, and a Date line ahead of the body, as in the files the
		// backup test reads.
		return "BEGIN:VMSG\nVERSION: 1.1\nX-IRMS-TYPE:MSG\nX-MESSAGE-TYPE:1\nX-MA-TYPE:\n"
				+ "BEGIN:VCARD\nVERSION: 2.1\nTEL:" + tel + "\nEND:VCARD\nBEGIN:VENV\n"
				+ "BEGIN:VBODY\nDate " + DATE + "\n" + body + "\nEND:VBODY\nEND:VENV\nEND:VMSG\n";
	}

	@Test
	public void restoresTheDefaultBackupIntoAnEmptyStore() throws Exception {
		addSms("5551234", 1700000000000L, 1, "Hello");
		addSms("13800000000", 1700000100000L, 2, "第一行\n第二行");
		List<String> backedUp = messages();
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView, 1);
		waitForToast(R.string.str_backupSmsSuccessful);

		// A fresh SmsStore under the sms authority empties the store before the restore.
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		restoreSms(0);
		waitForToast(R.string.str_successful);
		assertEquals(backedUp, messages());
	}

	@Test
	public void restoresTheChosenSearchedFiles() throws Exception {
		write(new File(Start.SDCARD, "old/a.vmg"), record("5550001", "Hi"));
		// The upper-case extension is still listed, and one file may hold several VMSG records,
		// each becoming its own message.
		write(new File(Start.SDCARD, "b.VMG"), record("5550002", "Yo") + record("5550003", "Two\nlines"));
		write(new File(Start.SDCARD, "c.vmg"), record("5550004", "Not chosen"));
		pickFiles(restoreSms(1), "a.vmg", "b.VMG");
		waitForToast(R.string.str_successful);
		// The Date line is parsed in the default time zone to get the expected milliseconds for
		// every restored message.
		long date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(DATE).getTime();
		assertEquals(Arrays.asList("5550001|" + date + "|1|Hi", "5550002|" + date + "|1|Yo",
				"5550003|" + date + "|1|Two\nlines"), messages());
	}

	@Test
	public void errorPaths() throws Exception {
		restoreSms(0);
		assertEquals(activity.getString(R.string.str_backupSmsnotfound), toast());

		restoreSms(1);
		waitForToast(R.string.str_nosearchfile);

		// A record with no VCARD and no VBODY; the restore ends with import_sms_failure and
		// inserts nothing.
		write(new File(SmsUtil.vmgAddress), "BEGIN:VMSG\nX-MESSAGE-TYPE:1\nEND:VMSG\n");
		restoreSms(0);
		waitForToast(R.string.import_sms_failure);
		assertTrue(messages().isEmpty());
	}
}
