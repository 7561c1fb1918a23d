/*
 * Drives the main activity under Robolectric and checks its tab bar: which panel the ViewAnimator
 * shows, which tab draws its pressed image, and when Select all and OK appear. assertTab is the
 * shared check the tests rely on. It compares the displayed child with the tab index, so TABS, UP
 * and DOWN must stay in the animator's child order. The tests use the activity and the click
 * helper inherited from AppTest, and they expect the activity to start on the backup tab with
 * nothing checked.
 */
package com.welvefen.tcardbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;

/** The start, the tabs and Select all. */
public class UIRootActivityTest extends AppTest {

	/**
	 * TABS, UP and DOWN are parallel arrays indexed by tab position, and index i is also the
	 * ViewAnimator child that tab must show.
	 */
	static final int[] TABS = { R.id.Img_Btn_Backup, R.id.Img_Btn_Import, R.id.Img_Btn_Set,
			R.id.Img_Btn_Help };
	static final int[] UP = { R.drawable.btn_back_up, R.drawable.btn_recovery_up,
			R.drawable.btn_set_up, R.drawable.btn_help_up };
	static final int[] DOWN = { R.drawable.btn_back_down, R.drawable.btn_recovery_down,
			R.drawable.btn_set_down, R.drawable.btn_help_down };

	ViewAnimator panels() {
		return activity.findViewById(R.id.ViewAnimator01);
	}

	/**
	 * Passes only if the animator shows child index and only that tab's background came from its
	 * down drawable, with every other tab on its up drawable.
	 */
	void assertTab(int index) {
		assertEquals(index, panels().getDisplayedChild());
		for (int i = 0; i < TABS.length; i++) {
			View tab = activity.findViewById(TABS[i]);
			// Robolectric's shadow records the resource a drawable was created from, so the check
			// compares resource ids rather than pixels.
			assertEquals(i == index ? DOWN[i] : UP[i],
					shadowOf(tab.getBackground()).getCreatedFromResId());
		}
		// Select all and OK belong to the first two tabs, backup (0) and restore (1). On settings
		// (2) and help (3) they must be GONE, not merely INVISIBLE.
		int buttons = index < 2 ? View.VISIBLE : View.GONE;
		assertEquals(buttons, activity.findViewById(R.id.Btn_SelectAll).getVisibility());
		assertEquals(buttons, activity.findViewById(R.id.Btn_OK).getVisibility());
	}

	@Test
	public void opensOnTheBackupTab() {
		assertTab(0);
		ListView list = activity.findViewById(R.id.Operation_ListView);
		// The backup list must offer exactly two rows, in this order.
		assertEquals(2, list.getCount());
		assertEquals("Contacts", list.getItemAtPosition(0));
		assertEquals("SMS", list.getItemAtPosition(1));
		assertEquals("Select all", ((Button) activity.findViewById(R.id.Btn_SelectAll)).getText());
		assertEquals("OK", ((Button) activity.findViewById(R.id.Btn_OK)).getText());
	}

	@Test
	public void eachTabShowsItsPanel() {
		// Visiting 1, 2, 3 and then 0 also checks the way back to backup from help, not only the
		// way out.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			click(TABS[i]);
			assertTab(i);
		}
		// The loop ended on backup, so help is opened again here. Its panel is a ScrollView whose
		// first child holds the summary TextView as its own first child.
		click(R.id.Img_Btn_Help);
		ScrollView help = (ScrollView) panels().getCurrentView();
		TextView summary = (TextView) ((android.view.ViewGroup) help.getChildAt(0)).getChildAt(0);
		assertEquals(activity.getString(R.string.help_summary), summary.getText().toString());
	}

	@Test
	public void selectAllChecksAndClearsBothRows() {
		Button selectAll = activity.findViewById(R.id.Btn_SelectAll);
		ListView backup = activity.findViewById(R.id.Operation_ListView);
		// The button toggles: the first click checks both rows and relabels it, and the second
		// clears them and restores the label.
		click(R.id.Btn_SelectAll);
		assertTrue(backup.isItemChecked(0) && backup.isItemChecked(1));
		assertEquals("Deselect all", selectAll.getText());
		click(R.id.Btn_SelectAll);
		assertTrue(!backup.isItemChecked(0) && !backup.isItemChecked(1));
		assertEquals("Select all", selectAll.getText());

		// Checking both rows by hand turns the label too; unchecking one turns it back.
		shadowOf(backup).performItemClick(0);
		shadowOf(backup).performItemClick(1);
		assertEquals("Deselect all", selectAll.getText());
		// A second click on row 1 unchecks it, which leaves one row checked, so the label must
		// turn back.
		shadowOf(backup).performItemClick(1);
		assertEquals("Select all", selectAll.getText());

		// Select all acts on the list of the shown tab: after switching to restore, it checks that
		// list's rows, not the backup list's.
		ListView restore = activity.findViewById(R.id.Recovery_ListView);
		click(R.id.Img_Btn_Import);
		click(R.id.Btn_SelectAll);
		assertTrue(restore.isItemChecked(0) && restore.isItemChecked(1));
		assertEquals("Deselect all", selectAll.getText());
	}
}
