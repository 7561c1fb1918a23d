/*
 * Exercises the contacts row of the Restore tab. Choice 0 of its dialog reads the default vCard
 * backup, and choice 1 searches the SD card and lists vCard files and linkman zips to pick from.
 * Inputs are written with write, card and linkmanZip, and the result is read back through
 * contactsText as the store's own vCards. Some tests register a fresh ContactsStore, or the
 * RecordingStore, after set-up, so that later inserts land in it. The last tests call
 * VCardIO.doImportZip directly to check how linkman.tbl records become contacts.
 */
package com.welvefen.tcardbackup;

import static com.welvefen.tcardbackup.Start.SDCARD;
import static com.welvefen.tcardbackup.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welvefen.tcardbackup.util.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import phonestores.ContactsStore;

/** Restoring contacts from vCards and linkman zips. */
public class RestoreContactsTest extends AppTest {

	/** The contacts store, also keeping the data rows that the app inserts. */
	public static class RecordingStore extends ContactsStore {
		/**
		 * Data rows the app inserts, in order; raw contact rows are left out so that only field
		 * values remain.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Raw contact inserts are recognised by path and skipped, leaving only the name, phone
			// and email data rows.
			if (!uri.getPath().startsWith("/raw_contacts")) {
				rows.add(values);
			}
			// The insert still reaches the real store, so contactsText works as it does for other
			// tests.
			return super.insert(uri, values);
		}
	}

	/** Restore tab, Contacts, OK, then a choice of the dialog. */
	AlertDialog restoreContacts(int choice) {
		runTab(R.id.Img_Btn_Import, R.id.Recovery_ListView, 0);
		return choose(choice);
	}

	static String card(String name, String phone) {
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + name + "\r\nTEL;CELL:" + phone + "\r\nEND:VCARD\r\n";
	}

	/** A zip whose linkman.tbl holds a 3596-byte record for each {name, phone, email}. */
	static File linkmanZip(File file, String[]... records) throws Exception {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (String[] fields : records) {
			// Each record is a fixed 3596 bytes and starts zero-filled; name, phone and email go
			// in as UTF-16LE at offsets 4, 144 and 860, and all other bytes stay zero.
			byte[] record = new byte[3596];
			int[] offsets = { 4, 144, 860 };
			for (int i = 0; i < 3; i++) {
				byte[] text = fields[i].getBytes(StandardCharsets.UTF_16LE);
				// A field must fit before the next offset: the name has 140 bytes (70 UTF-16
				// units), the phone has 716 and the email has 2736, up to the record's end.
				System.arraycopy(text, 0, record, offsets[i], text.length);
			}
			table.write(record);
		}
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// linkman.tbl is the zip's only entry, holding the records back to back.
			zip.putNextEntry(new ZipEntry("linkman.tbl"));
			zip.write(table.toByteArray());
		}
		return file;
	}

	@Test
	public void restoresTheDefaultBackupIntoAnEmptyStore() throws Exception {
		addContact("Alice Smith", "5551234", "alice@example.com");
		addContact("张三", "13800000000", "zs@example.com");
		String backedUp = contactsText();
		runTab(R.id.Img_Btn_Backup, R.id.Operation_ListView, 0);
		waitForToast(R.string.str_backupContactsSuccessful);

		// A fresh ContactsStore replaces the filled one, so the restore goes into an empty store
		// and can be compared with the text captured before the backup.
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		restoreContacts(0);
		waitForToast(R.string.str_successful);
		// Equal text means every contact came back with the same fields, in the same order.
		assertEquals(backedUp, contactsText());
		assertTrue(backedUp.contains("FN;CHARSET=UTF-8:张三\r\nTEL;CELL:13800000000\r\nEMAIL;WORK:zs@example.com"));
	}

	@Test
	public void readsAVCard30FileAgainAfterThe21Pass() throws Exception {
		// A vCard 3.0 file with escapes, a folded TEL line and TYPE= parameters. The expected 2.1
		// output shows FN unescaped, the number unfolded to 5550100, TYPE= dropped and ORG reduced
		// to its first component.
		write(new File(StringUtil.contactsAddress), "BEGIN:VCARD\r\nVERSION:3.0\r\n"
				+ "N:Doe;John;Q;Dr.;Jr.\r\nFN:John Doe\\, Jr.\r\nNICKNAME:Johnny\r\n"
				+ "TEL;TYPE=WORK,VOICE:555\r\n 0100\r\nEMAIL;TYPE=HOME:john@example.com\r\n"
				+ "ORG:Acme\\; Sons;Sales\r\nTITLE:Boss\r\nURL:http://example.com/\r\nEND:VCARD\r\n");
		restoreContacts(0);
		waitForToast(R.string.str_successful);
		assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John;Q;Dr.;Jr.\r\nFN:John Doe, Jr.\r\n"
				+ "NICKNAME:Johnny\r\nTEL;WORK:5550100\r\nEMAIL;HOME:john@example.com\r\n"
				+ "ORG:Acme; Sons\r\nTITLE:Boss\r\nURL:http://example.com/\r\nEND:VCARD\r\n",
				contactsText());
	}

	@Test
	public void readsANestedVCardAsAContactOfItsOwn() throws Exception {
		// The inner card sits between the outer card's FN and TEL lines, yet the outer contact
		// still gets TEL 1 and the inner contact gets TEL 2.
		write(new File(StringUtil.contactsAddress), "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Outer\r\n"
				+ card("Inner", "2") + "TEL;CELL:1\r\nEND:VCARD\r\n");
		restoreContacts(0);
		waitForToast(R.string.str_successful);
		String text = contactsText();
		assertTrue(text.contains("FN:Inner\r\nTEL;CELL:2\r\nEND:VCARD"));
		assertTrue(text.contains("FN:Outer\r\nTEL;CELL:1\r\nEND:VCARD"));
	}

	@Test
	public void restoresOneScannedVCard() throws Exception {
		// Two files in different folders; only the one whose path holds one.vcf is ticked in the
		// search list.
		write(new File(SDCARD, "cards/one.vcf"), card("One Person", "5550001"));
		write(new File(SDCARD, "two.vcf"), card("Two Person", "5550002"));
		pickFiles(restoreContacts(1), "one.vcf");
		waitForToast(R.string.str_successful);
		String text = contactsText();
		assertTrue(text.contains("FN:One Person\r\nTEL;CELL:5550001"));
		assertFalse(text.contains("Two Person"));
	}

	@Test
	public void restoresOneScannedLinkmanZip() throws Exception {
		linkmanZip(new File(SDCARD, "backup/linkman.zip"),
				new String[] { "bob", "5550001", "bob@example.com" },
				new String[] { "王五", "5550002", "ww@example.com" });
		// This zip is written only to show that the search leaves it out, and that eve never
		// reaches the store.
		linkmanZip(new File(SDCARD, "other.zip"), new String[] { "eve", "5550003", "eve@example.com" });
		// Select all and the one zip whose path holds "linkman"
		assertEquals(2, pickFiles(restoreContacts(1), "linkman.zip").getListView().getCount());
		waitForToast(R.string.str_successful);
		String text = contactsText();
		assertTrue(text.contains("FN:bob\r\nTEL;CELL:5550001\r\nEMAIL;WORK:bob@example.com"));
		assertTrue(text.contains("FN;CHARSET=UTF-8:王五\r\nTEL;CELL:5550002"));
		assertFalse(text.contains("eve"));
	}

	@Test
	public void restoresSeveralScannedFilesAndNamesTheBrokenOne() throws Exception {
		write(new File(SDCARD, "a.vcf"), card("Ann", "5550001"));
		linkmanZip(new File(SDCARD, "linkman1.zip"), new String[] { "liz", "5550002", "liz@example.com" });
		// This file holds no vCard; the other picks are still restored, and a failure dialog then
		// names this file.
		write(new File(SDCARD, "broken.vcf"), "this is no vCard\r\n");
		pickFiles(restoreContacts(1), "a.vcf", "linkman1.zip", "broken.vcf");
		waitForToast(R.string.str_successful);
		// The failure dialog comes from a worker thread after the success toast, hence this second
		// wait on its message.
		idleUntil(() -> latestDialog().isShowing()
				&& String.valueOf(shadowOf(latestDialog()).getMessage()).contains("broken.vcf"));
		assertEquals(activity.getString(R.string.reading_vcard_failed_title),
				shadowOf(latestDialog()).getTitle());
		String text = contactsText();
		assertTrue(text.contains("FN:Ann") && text.contains("FN:liz"));
	}

	@Test
	public void errorPaths() throws Exception {
		// With no default backup, the not-found toast appears at once; the search on an empty card
		// ends with str_nosearchfile once its worker finishes.
		restoreContacts(0);
		assertEquals(activity.getString(R.string.str_backupContactsnotfound), toast());
		restoreContacts(1);
		waitForToast(R.string.str_nosearchfile);
	}

	@Test
	public void theServiceImportsLinkmanZips() throws Exception {
		File first = linkmanZip(new File(SDCARD, "linkman_a.zip"),
				new String[] { "amy", "5550001", "amy@example.com" });
		File second = linkmanZip(new File(SDCARD, "linkman_b.zip"),
				new String[] { "ben", "5550002", "ben@example.com" },
				new String[] { "cat", "5550003", "cat@example.com" });
		importZips(first, second);
		String text = contactsText();
		for (String name : new String[] { "amy", "ben", "cat" }) {
			assertTrue(text.contains("FN:" + name + "\r\nTEL;CELL:"));
		}
	}

	/** Hands the zips to the service's import, as a public call, and waits for its toast. */
	void importZips(File... zips) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (File zip : zips) {
			paths.add(zip.getPath());
		}
		// Start.service is the same VCardIO instance the activity is bound to, so this runs the
		// import the UI would start.
		Start.service.doImportZip(activity, paths);
		waitForToast(R.string.str_successful);
	}

	@Test
	public void aLinkmanRecordGivesItsFilledFieldsWholeAndNoBlankRows() throws Exception {
		// Registered before the import, so every data row of that import lands in its list.
		RecordingStore store = Robolectric.setupContentProvider(RecordingStore.class,
				ContactsContract.AUTHORITY);
		importZips(linkmanZip(new File(SDCARD, "linkman.zip"),
				new String[] { "Bob Smith Jr.", "5550001", "bob@example.com" }));
		List<String> values = new ArrayList<String>();
		for (ContentValues row : store.rows) {
			values.add(row.getAsString(ContactsContract.Data.DATA1));
		}
		// Exactly three rows holding the full strings: fields are not cut at spaces or dots, and
		// the zero bytes of the record add no empty rows.
		assertEquals(Arrays.asList("Bob Smith Jr.", "5550001", "bob@example.com"), values);
	}

	/**
	 * Names whose UTF-16 bytes also read as UTF-8 characters, 31 a record, as many as a record's
	 * 3596 bytes over 116 records: every record still counts.
	 */
	@Test
	public void readsEveryLinkmanRecordWhateverItsBytes() throws Exception {
		String[][] records = new String[116][];
		// Every element is the same array; 31 of the character take 62 UTF-16 bytes, which fits
		// within the 140 bytes before the phone offset.
		Arrays.fill(records, new String[] { "黄".repeat(31), "5550001", "h@example.com" });
		importZips(linkmanZip(new File(SDCARD, "linkman.zip"), records));
		// 116 records of 3596 bytes make a 417136-byte table, and each record must give one
		// contact.
		assertEquals(116, contactsText().split("BEGIN:VCARD").length - 1);
	}
}
