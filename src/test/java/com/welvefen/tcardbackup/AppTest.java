/*
 * Base class for the Robolectric UI tests: before each test it prepares the emulated device
 * through Start and launches UIRootActivity. It then offers helpers that drive tabs, list rows and
 * dialogs, wait on toasts, and seed or read the contacts and SMS stores. Every helper reads the
 * shared activity field, so a subclass that relaunches the activity must assign the field again.
 * The dialog helpers work on ShadowAlertDialog's latest dialog, so they must run right after the
 * step that shows it. Waits go through Start.idleUntil, because backups and restores post their
 * results from worker threads.
 */
package com.welvefen.tcardbackup;

import static com.welvefen.tcardbackup.Start.idle;
import static com.welvefen.tcardbackup.Start.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.ListView;

import com.welvefen.tcardbackup.util.SmsUtil;
import com.welvefen.tcardbackup.util.StringUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The tests' set-up, the start's, then UIRootActivity, and the taps that they share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Set anew by setUp for each test; tests that relaunch replace it, and every helper reads the
	 * current value.
	 */
	UIRootActivity activity;

	@Before
	public void setUp() {
		// Must come before launch, since UIRootActivity's bindService only receives the VCardIO
		// binder that setUpDevice registers.
		Start.setUpDevice();
		activity = Start.launch();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Opens a tab, ticks rows of its list (a ticked row stays ticked) and presses OK. */
	void runTab(int tabId, int listId, int... rows) {
		click(tabId);
		ListView list = activity.findViewById(listId);
		for (int row : rows) {
			// Rows already ticked are skipped because clicking one would untick it; e.g. asking
			// for rows 0 and 1 when row 0 is already ticked gives a single click, on row 1.
			if (!list.isItemChecked(row)) {
				shadowOf(list).performItemClick(row);
			}
		}
		click(R.id.Btn_OK);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void waitForToast(int stringId) throws InterruptedException {
		String text = activity.getString(stringId);
		// Only the latest toast counts: if an earlier step showed the same text and nothing newer
		// followed, the wait passes at once.
		idleUntil(() -> text.equals(toast()));
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Picks an item of the dialog shown last and presses its OK. */
	AlertDialog choose(int item) {
		AlertDialog dialog = latestDialog();
		// clickOnItem selects the single-choice item, the positive button acts on that selection,
		// and idle runs whatever the button posts.
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	/**
	 * Waits for the file list that a search shows after the dialog before, ticks the rows whose
	 * path holds one of names, and presses OK. Gives the list.
	 */
	AlertDialog pickFiles(AlertDialog before, String... names) throws InterruptedException {
		// The result list is the first dialog that is neither the one passed in nor the search's
		// ProgressDialog.
		idleUntil(() -> latestDialog() != before && !(latestDialog() instanceof ProgressDialog));
		AlertDialog list = latestDialog();
		// Row 0 is skipped; the restore tests show it is the select-all row.
		for (int row = 1; row < list.getListView().getCount(); row++) {
			// Line breaks are removed so that a path wrapped over several lines in the item text
			// still matches a name.
			String path = list.getListView().getItemAtPosition(row).toString().replace("\n", "");
			for (String name : names) {
				if (path.contains(name)) {
					// A row matching several names is clicked once per match, which toggles it
					// back, so each name should match its own row.
					shadowOf(list).clickOnItem(row);
				}
			}
		}
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return list;
	}

	ContentResolver resolver() {
		return activity.getContentResolver();
	}

	/** A contact as a linkman record gives it, through the app's own insert. */
	void addContact(String name, String phone, String email) {
		HashMap<String, Object> contact = new HashMap<String, Object>();
		contact.put("Name", name);
		contact.put("Tel", new String[] { phone });
		contact.put("Email", new String[] { email });
		// Goes through StringUtil.pushIntoContent, so each contact is stored the way the app
		// stores a restored linkman record, with one phone and one email.
		StringUtil.pushIntoContent(activity, contact);
	}

	/** Every contact of the contacts store, as the vCards that it gives. */
	String contactsText() throws IOException {
		StringBuilder text = new StringBuilder();
		// Only lookup keys are queried; each contact's vCard is then read from CONTENT_VCARD_URI
		// and appended in the cursor's order.
		try (Cursor cursor = resolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts.LOOKUP_KEY }, null, null, null)) {
			while (cursor.moveToNext()) {
				Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, cursor.getString(0));
				try (InputStream in = resolver().openAssetFileDescriptor(uri, "r").createInputStream()) {
					text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
		return text.toString();
	}

	void addSms(String address, long date, int type, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("date", date);
		values.put("type", type);
		values.put("body", body);
		// The row goes straight into SmsUtil.smsUri without passing through the app's own code;
		// date is in epoch milliseconds.
		resolver().insert(SmsUtil.smsUri, values);
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	static File write(File file, byte[] data) throws IOException {
		// Missing folders are created, so tests can place files at any depth under the SD card.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	static File write(File file, String text) throws IOException {
		return write(file, text.getBytes(StandardCharsets.UTF_8));
	}
}
