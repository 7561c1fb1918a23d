/*
 * Tests the Settings tab and SettingUI. Check boxes choose daily or weekly scheduling and
 * overwrite or new-file mode, and picker activities set the time. The choices are saved in the
 * Settings.SETTING preferences and armed as an AlarmManager alarm. fireAlarm sends that alarm's
 * PendingIntent, follows the receiver's startService to BackService and creates the service, so a
 * test can run startCommand and then check the files and the rearmed alarm. The pickers are
 * separate activities, so pick builds them by hand and hands their result back to UIRootActivity.
 */
package com.welvefen.tcardbackup;

import static com.welvefen.tcardbackup.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;

import com.welvefen.tcardbackup.util.SmsUtil;
import com.welvefen.tcardbackup.util.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;

/** The schedule settings, the scheduled backup and SettingUI. */
public class ScheduleTest extends AppTest {

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	SharedPreferences settings() {
		return activity.getSharedPreferences(Settings.SETTING, Context.MODE_PRIVATE);
	}

	boolean checked(int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	String text(int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	/** Presses a picker button, picks the rows in the picker's switchers and presses its OK. */
	void pick(int button, Class<? extends Activity> picker, int... rows) throws Exception {
		click(button);
		// The activity only requested the picker; Robolectric records the intent, and the picker
		// screen is built here from it.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(picker, intent).setup().get();
		// Three rows mean weekday, hour and minute, as SetDate takes them; two rows mean hour and
		// minute, as SetTime takes them.
		int[] ids = rows.length == 3 ? new int[] { R.id.switcher0, R.id.switcher1, R.id.switcher2 }
				: new int[] { R.id.switcher1, R.id.switcher2 };
		Switcher hours = screen.findViewById(R.id.switcher1);
		// The picker starts at the button's time, 08:00, from a message that a worker thread sends.
		idleUntil(() -> hours.getSelection() == 8);
		for (int i = 0; i < rows.length; i++) {
			((Switcher) screen.findViewById(ids[i])).setSelection(rows[i], false);
		}
		screen.findViewById(R.id.btn_ok).performClick();
		// Hands the picker's result code and intent to UIRootActivity, as the system would once
		// the picker finishes.
		shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	static long today(int hour, int minute) {
		// Today at the given time in the default zone, to compare with the saved time and the
		// trigger time.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	@Test
	public void aPickedTimeIsShownSavedAndArmsTheDailyAlarm() throws Exception {
		click(R.id.Img_Btn_Set);
		assertEquals("08:00", text(R.id.btn_SelecTime));
		click(R.id.CheckBox_Time);
		pick(R.id.btn_SelecTime, SetTime.class, 9, 30);

		assertEquals("09:30", text(R.id.btn_SelecTime));
		assertEquals(today(9, 30), settings().getLong(Settings.SELECT_TIME, 0));
		// Today at 09:30 is expected as the trigger, whether or not that time has already passed,
		// with a single alarm armed.
		assertEquals(today(9, 30), alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(1, alarms().getScheduledAlarms().size());
		// After this click, the relaunched screen shows neither Over nor New ticked, while the
		// time and its box come back from the preferences.
		click(R.id.CheckBox_Over);

		// A new activity has to read the saved settings back.
		activity = Start.launch();
		assertEquals("09:30", text(R.id.btn_SelecTime));
		assertTrue(checked(R.id.CheckBox_Time));
		assertFalse(checked(R.id.CheckBox_Over) || checked(R.id.CheckBox_New));

		// Unticking the daily box cancels the alarm, leaving none scheduled.
		click(R.id.CheckBox_Time);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void aPickedWeekdayAndTimeArmTheWeeklyAlarm() throws Exception {
		click(R.id.Img_Btn_Set);
		click(R.id.CheckBox_Time);
		click(R.id.CheckBox_Date);
		// Time and Date exclude each other, as do Over and New: ticking one unticks the other.
		assertFalse(checked(R.id.CheckBox_Time));
		click(R.id.CheckBox_New);
		assertFalse(checked(R.id.CheckBox_Over));
		// Rows 2, 7 and 5 give Tuesday at 07:05, as the button text below shows.
		pick(R.id.btn_SelectDate, SetDate.class, 2, 7, 5);

		assertEquals("Tuesday 07:05", text(R.id.btn_SelectDate));
		Calendar expected = Calendar.getInstance();
		expected.setTimeInMillis(today(7, 5));
		// Setting DAY_OF_WEEK on today's date moves within the current week, so the expected
		// trigger can lie in the past.
		expected.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		assertEquals(expected.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);

		activity = Start.launch();
		assertEquals("Tuesday 07:05", text(R.id.btn_SelectDate));
		assertTrue(checked(R.id.CheckBox_Date) && checked(R.id.CheckBox_New));
		assertFalse(checked(R.id.CheckBox_Time) || checked(R.id.CheckBox_Over));
	}

	/**
	 * With a contact and a message in the stores, ticks the boxes on the Settings tab, fires the
	 * armed alarm and creates the service that its receiver asks for, to be started.
	 */
	ServiceController<BackService> fireAlarm(int... boxes) throws Exception {
		addContact("Alice Smith", "5551234", "alice@example.com");
		addSms("5551234", 1700000000000L, 1, "Hello");
		click(R.id.Img_Btn_Set);
		for (int box : boxes) {
			click(box);
		}
		// Sending the alarm's PendingIntent delivers its broadcast to the app's receiver.
		alarms().peekNextScheduledAlarm().operation.send();
		Start.idle();
		Intent started;
		// Started services are taken in order until BackService's intent; if none is left,
		// getNextStartedService gives null and the loop throws.
		do {
			started = shadowOf(activity.getApplication()).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(BackService.class.getName()));
		// Only create runs here; the caller issues startCommand, so it can change state first.
		return Robolectric.buildService(BackService.class, started).create();
	}

	@Test
	public void theDailyAlarmBacksUpOverTheOldFilesAndArmsTheNextDay() throws Exception {
		fireAlarm(R.id.CheckBox_Time).startCommand(0, 1);
		// The run rearms the daily alarm at 86400000 ms, one day; the wait ends once that alarm is
		// the only one.
		idleUntil(() -> alarms().getScheduledAlarms().size() == 1
				&& alarms().peekNextScheduledAlarm().triggerAtTime == 86400000L);
		assertTrue(read(StringUtil.contactsAddress).contains("FN:Alice Smith"));
		assertTrue(read(SmsUtil.vmgAddress).contains("TEL:5551234"));
	}

	@Test
	public void theWeeklyAlarmInNewFileModeWritesDatedFiles() throws Exception {
		fireAlarm(R.id.CheckBox_New, R.id.CheckBox_Date).startCommand(0, 1);
		// The weekly rearm is 604800000 ms, seven times 86400000.
		idleUntil(() -> alarms().peekNextScheduledAlarm().triggerAtTime == 604800000L);
		// New-file mode writes dated names of 14 digits instead of the default files, so the
		// folder holds exactly the two dated files.
		File[] files = new File(StringUtil.contactsAddress).getParentFile().listFiles();
		assertEquals(2, files.length);
		for (File file : files) {
			assertTrue(file.getName(), file.getName().matches("\\d{14}\\.(vcf|vmg)"));
		}
	}

	@Test
	public void aNewFileSmsBackupThatFailsKeepsTheOldBackup() throws Exception {
		write(new File(SmsUtil.vmgAddress), "old");
		ServiceController<BackService> service = fireAlarm(R.id.CheckBox_New, R.id.CheckBox_Date);
		// The dated file can't be written: a folder has its name.
		new File(service.get().newvmgAddress).mkdirs();
		service.startCommand(0, 1);
		idleUntil(() -> alarms().peekNextScheduledAlarm().triggerAtTime == 604800000L);
		// The failed dated write leaves the default .vmg file with its old content.
		assertEquals("old", read(SmsUtil.vmgAddress));
	}

	@Test
	public void settingUiKeepsItsBoxesExclusiveInPairs() {
		// SettingUI is built on its own, outside UIRootActivity, so its own pairing of boxes is
		// checked.
		SettingUI screen = Robolectric.buildActivity(SettingUI.class).setup().get();
		int[][] pairs = { { R.id.CheckBox_Time, R.id.CheckBox_Date },
				{ R.id.CheckBox_Over, R.id.CheckBox_New } };
		for (int[] pair : pairs) {
			CheckBox first = screen.findViewById(pair[0]);
			CheckBox second = screen.findViewById(pair[1]);
			first.performClick();
			// Clicking the second box after the first must untick the first; clicking the first
			// again must untick the second.
			second.performClick();
			assertTrue(second.isChecked() && !first.isChecked());
			first.performClick();
			assertTrue(first.isChecked() && !second.isChecked());
		}
	}
}
