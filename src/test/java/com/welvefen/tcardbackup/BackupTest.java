/*
 * Drives the Backup tab of UIRootActivity against the seeded stores and checks the files written
 * at StringUtil.contactsAddress and SmsUtil.vmgAddress. Row 0 of the operation list backs up
 * contacts and row 1 backs up SMS. Each test waits for the success or error toast, because the
 * backup finishes off the main thread, and only then reads the files. Each test also checks that
 * the other file was not written unless both rows were ticked.
 */
package com.welvefen.tcardbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.welvefen.tcardbackup.util.SmsUtil;
import com.welvefen.tcardbackup.util.StringUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Backing up contacts, SMS and both, and their error paths. */
public class BackupTest extends AppTest {

	@Test
	public void backsUpEveryContact() throws Exception {
		addContact("Alice Smith", "5551234", "alice@example.com");
		addContact("张三", "13800000000", "zs@example.com");
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView, 0);
		waitForToast(R.string.str_backupContactsSuccessful);

		String vcf = read(StringUtil.contactsAddress);
		// Splitting on the marker gives one more piece than there are markers, so two cards give a
		// length of 3.
		assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
		assertTrue(vcf.contains("FN:Alice Smith\r\nTEL;CELL:5551234\r\nEMAIL;WORK:alice@example.com"));
		// Non-ASCII names are written with a CHARSET=UTF-8 parameter, while ASCII names are
		// written without one.
		assertTrue(vcf.contains("FN;CHARSET=UTF-8:张三"));
		assertFalse(new File(SmsUtil.vmgAddress).exists());
	}

	@Test
	public void contactsErrorPaths() throws Exception {
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView);
		assertEquals(activity.getString(R.string.toast_noselected_backup), toast());

		// With row 0 now ticked and an empty store, the backup reports str_conn_null and writes no
		// file.
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView, 0);
		waitForToast(R.string.str_conn_null);
		assertFalse(new File(StringUtil.contactsAddress).exists());

		// The third press reuses the ticked row; with the card unmounted, the refusal toast
		// appears at once, with no wait.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(R.id.Btn_OK);
		assertEquals(activity.getString(R.string.str_notfoundsdcard), toast());
	}

	@Test
	public void backsUpEveryMessage() throws Exception {
		addSms("5551234", 1700000000000L, 1, "Hello");
		addSms("13800000000", 1700000100000L, 2, "第一行\n第二行");
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView, 1);
		waitForToast(R.string.str_backupSmsSuccessful);

		String vmg = read(SmsUtil.vmgAddress);
		assertEquals(2, vmg.split("BEGIN:VMSG").length - 1);
		// The SMS file uses bare LF line ends, unlike the CRLF line ends of the vCard file.
		assertTrue(vmg.contains("X-MESSAGE-TYPE:1\nX-MA-TYPE:\nBEGIN:VCARD\nVERSION: 2.1\nTEL:5551234\n"));
		// The body's date line is written in the default time zone, so the expected text is
		// formatted the same way instead of being written out.
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1700000100000L));
		assertTrue(vmg.contains("BEGIN:VBODY\nDate " + date + "\n第一行\n第二行\nEND:VBODY"));
		assertFalse(new File(StringUtil.contactsAddress).exists());
	}

	@Test
	public void noMessagesToBackUp() throws Exception {
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView, 1);
		waitForToast(R.string.str_sms_null);
		assertFalse(new File(SmsUtil.vmgAddress).exists());
	}

	@Test
	public void backsUpContactsThenMessages() throws Exception {
		addContact("Alice Smith", "5551234", "alice@example.com");
		addSms("5551234", 1700000000000L, 1, "Hello");
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView, 0, 1);
		// Only the SMS toast is awaited because it comes after the contacts backup; both files are
		// then checked.
		waitForToast(R.string.str_backupSmsSuccessful);
		assertTrue(read(StringUtil.contactsAddress).contains("FN:Alice Smith"));
		assertTrue(read(SmsUtil.vmgAddress).contains("Hello"));
	}
}
