/*
 * Backs up all contacts into one vCard file and all SMS messages into one vmg file on external
 * storage, each time the service is started, on a background thread that holds a partial wake
 * lock. The CHECK_NEW preference picks the target files: dated paths built when the service object
 * is constructed, or fixed paths from StringUtil and SmsUtil that each run overwrites. After the
 * backup, setAlarm reads the schedule preferences and either arms the next wake-up alarm or
 * cancels it. Both backup methods stop the service and release the wake lock in their finally
 * blocks, so onStart must acquire the lock before the thread runs them.
 */
package com.welvefen.tcardbackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.welvefen.tcardbackup.util.Log;
import com.welvefen.tcardbackup.util.SmsMessage;
import com.welvefen.tcardbackup.util.SmsUtil;
import com.welvefen.tcardbackup.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class BackService extends Service {

	/**
	 * Name of the SharedPreferences file that holds CHECK_NEW and the schedule keys read by
	 * setAlarm.
	 */
	static final String SETTING = "com.welvefen.tcardbackupI559";
	/**
	 * Preference key: true sends onStart to backNewFile, while false or missing sends it to
	 * backCoverFile.
	 */
	static final String CHECK_NEW = "check_new";
	/**
	 * Static, so a single lock is shared by every start and every instance; each acquire in
	 * onStart is matched by one release at the end of a backup method.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * Action of the intent that the scheduled alarm broadcasts.
	 */
	static final String ALARM_BROAD = "com.android.alarmclock.ALARM_ALERT";
	
	/**
	 * Evaluated once when the service object is created, so every backup run by this instance uses
	 * the same SmsUtil.getDate() stamp in its file name.
	 */
	public String newContactsAddress = Environment.getExternalStorageDirectory()
			.getAbsolutePath() +"/ct_backup/"+ SmsUtil.getDate()+ ".vcf";
	public String newvmgAddress = Environment.getExternalStorageDirectory()
			.getAbsolutePath() +"/ct_backup/"+ SmsUtil.getDate() + ".vmg";
	
	
	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("xiaoqi", "service onCreate");
	}

	private static void acquireWakeLock(Context context) {
		// Creates the partial wake lock on the first call only, which keeps the CPU running while
		// the screen may turn off; later calls reuse the same lock.
		if (sWakeLock == null)
			sWakeLock = ((PowerManager) context
					.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Welvefen() wakelock.");
		sWakeLock.acquire();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		Log.e("xiaoqi", "service onStart");
		// Locking on the class object serialises lock creation and acquisition between starts; the
		// thread runs outside this block, so two starts can back up at the same time.
		synchronized (getClass()) {
			acquireWakeLock(this);

			new Thread() {
				public void run() {
					// Background priority keeps the long copy loops from competing with the UI
					// thread.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					SharedPreferences sp = getSharedPreferences(
							BackService.SETTING, Context.MODE_PRIVATE);
					boolean isNew = sp.getBoolean(CHECK_NEW, false);
					if (isNew) {
						backNewFile();
					}else{
						backCoverFile();
					}
					// Both backup methods catch their own exceptions, so the next alarm is
					// normally scheduled after every run, whether or not it succeeded.
					setAlarm();
				}
			}.start();

		}
	}

	private static void releaseWakeLock(Context context) {
		sWakeLock.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//新建一个文件备份
	private void backNewFile() {
		FileOutputStream contactsOutputStream;
		InputStream inputStream;
		Cursor cursor;
		Log.e("doll", "create new backup file");
		try {
			try {
				// Dated target path; the ct_backup directory is created if it is missing.
				File contactsFile = new File(newContactsAddress);
				File dir = contactsFile.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Opening the stream creates or truncates the file before any contact is read, so
				// an empty file remains when there are no contacts.
				contactsOutputStream = new FileOutputStream(
						contactsFile);
				if (contactsFile.canWrite()) {
					// Only the lookup key of each contact is needed; it names that contact's vCard
					// stream.
					cursor = getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI,
							new String[] { ContactsContract.Contacts.LOOKUP_KEY },
							null, null, null);
					if (cursor != null && cursor.getCount() >= 0) {
						while (cursor.moveToNext()) {
							String lookupKey = cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
							// The vCard URI plus a lookup key streams that one contact's vCard,
							// and appending every stream one after another yields a single
							// multi-contact .vcf.
							Uri myPerson = Uri.withAppendedPath(
									ContactsContract.Contacts.CONTENT_VCARD_URI,
									lookupKey);
							AssetFileDescriptor fd = getContentResolver()
									.openAssetFileDescriptor(myPerson, "rw");
							inputStream = fd.createInputStream();

							try {
								int nextChar;
								// Copies byte by byte without a buffer until read returns -1.
								while ((nextChar = inputStream.read()) != -1) {
									contactsOutputStream.write(nextChar);
								}
							} catch (Exception e) {
								// A failure on any contact deletes the whole partial file and
								// leaves the loop; the cursor and the stream are still closed
								// below.
								File file = new File(newContactsAddress);
								if (file.exists()) {
									file.delete();
								}
								break;
							} finally {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
						cursor.close();
						try {
							contactsOutputStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}

			} catch (Exception e) {
				// Any failure outside the per-contact copy skips the SMS backup entirely; the
				// finally block still stops the service and releases the wake lock.
				return;
			}

			try {

				ArrayList<SmsMessage> infos = SmsUtil.getMessages(this);
				int maxItem = infos.size();
				// With no messages, no vmg file is created or touched.
				if (maxItem > 0) {
					try {
						File file = new File(newvmgAddress);
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						OutputStreamWriter osw = new OutputStreamWriter(fos,
								"UTF-8");

						for (int i = 0; i < maxItem; i++) {
							String ma_type = "";
							// Each message becomes one VMSG block: its type, an empty X-MA-TYPE,
							// an embedded vCard with the number, and a VBODY that holds "Date "
							// plus the time and then the body, so three messages give three
							// consecutive blocks.
							osw.write("BEGIN:VMSG\nVERSION: 1.1\nX-IRMS-TYPE:MSG\nX-MESSAGE-TYPE:"
									+ infos.get(i).getMESSAGE_TYPE()
									+ "\n"
									+ "X-MA-TYPE:"
									+ ma_type
									+ "\nBEGIN:VCARD\nVERSION: 2.1\nTEL:"
									+ infos.get(i).getTEL()
									+ "\nEND:VCARD\nBEGIN:VENV\nBEGIN:VBODY\nDate "
									+ infos.get(i).getVTIME()
									+ "\n"
									+ infos.get(i).getVBODY()
									+ "\nEND:VBODY\nEND:VENV\nEND:VMSG\n");
						}
						osw.close();
						contactsOutputStream.close();
					} catch (Exception e) {
						// A write failure deletes the partial vmg so no truncated file remains;
						// the contacts file already written is kept.
						File sms = new File(newvmgAddress);
						if (sms.exists()) {
							sms.delete();
						}
					}
				}
				stopSelf();
				
			} catch (Exception e) {
				File sms = new File(newvmgAddress);
				if (sms.exists()) {
					sms.delete();
				}
			}
		} finally {
			// Runs on every path, including the early return, so the wake lock taken in onStart is
			// always released once.
			stopSelf();
			releaseWakeLock(this);
		}
	}
	
	//覆盖老版本
	private void backCoverFile() {
		FileOutputStream contactsOutputStream;
		InputStream inputStream;
		Cursor cursor;
		Log.e("doll", "cover old backup");
		try {
			try {
				// A fixed path, so each run replaces the previous contacts backup.
				File contactsFile = new File(StringUtil.contactsAddress);
				File dir = contactsFile.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				contactsOutputStream = new FileOutputStream(
						contactsFile);
				if (contactsFile.canWrite()) {
					cursor = getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI,
							new String[] { ContactsContract.Contacts.LOOKUP_KEY },
							null, null, null);
					if (cursor != null && cursor.getCount() >= 0) {
						while (cursor.moveToNext()) {
							String lookupKey = cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
							Uri myPerson = Uri.withAppendedPath(
									ContactsContract.Contacts.CONTENT_VCARD_URI,
									lookupKey);
							AssetFileDescriptor fd = getContentResolver()
									.openAssetFileDescriptor(myPerson, "rw");
							inputStream = fd.createInputStream();

							try {
								int nextChar;
								while ((nextChar = inputStream.read()) != -1) {
									contactsOutputStream.write(nextChar);
								}
							} catch (Exception e) {
								// The stream has already truncated the old file, so a failure here
								// leaves no contacts backup at all.
								File file = new File(StringUtil.contactsAddress);
								if (file.exists()) {
									file.delete();
								}
								break;
							} finally {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
						cursor.close();
						try {
							contactsOutputStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				ArrayList<SmsMessage> infos = SmsUtil.getMessages(this);
				int maxItem = infos.size();
				if (maxItem > 0) {
					try {
						// A fixed path, so each run replaces the previous SMS backup.
						File file = new File(SmsUtil.vmgAddress);
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						OutputStreamWriter osw = new OutputStreamWriter(fos,
								"UTF-8");

						for (int i = 0; i < maxItem; i++) {
							String ma_type = "";
							osw.write("BEGIN:VMSG\nVERSION: 1.1\nX-IRMS-TYPE:MSG\nX-MESSAGE-TYPE:"
									+ infos.get(i).getMESSAGE_TYPE()
									+ "\n"
									+ "X-MA-TYPE:"
									+ ma_type
									+ "\nBEGIN:VCARD\nVERSION: 2.1\nTEL:"
									+ infos.get(i).getTEL()
									+ "\nEND:VCARD\nBEGIN:VENV\nBEGIN:VBODY\nDate "
									+ infos.get(i).getVTIME()
									+ "\n"
									+ infos.get(i).getVBODY()
									+ "\nEND:VBODY\nEND:VENV\nEND:VMSG\n");
						}
						osw.close();
						contactsOutputStream.close();
					} catch (Exception e) {
						// Deletes the partial file, and with it the previous SMS backup that was
						// just overwritten.
						File sms = new File(SmsUtil.vmgAddress);
						if (sms.exists()) {
							sms.delete();
						}
					}
				}
				
				stopSelf();
			} catch (Exception e) {

				e.printStackTrace();
				File sms = new File(SmsUtil.vmgAddress);
				if (sms.exists()) {
					sms.delete();
				}
			}
		} finally {
			stopSelf();
			releaseWakeLock(this);
		}
	}

	private void setAlarm() {
		SharedPreferences changeSp = getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		// The daily option takes priority: check_date is only looked at when check_time is false.
		boolean isSelectTime = changeSp.getBoolean("check_time", false);
		boolean isSelectWeek = changeSp.getBoolean("check_date", false);
		if (isSelectTime) {
			// The stored time is the last scheduled moment; for example, if it holds Monday 08:00,
			// the alarm is set for Tuesday 08:00 and Tuesday 08:00 is saved for the next run. A
			// missing value gives epoch plus one day, a time already past, so AlarmManager fires
			// at once.
			long date = changeSp.getLong("select_time", 0l);
			SharedPreferences.Editor edit = changeSp.edit();
			edit.putLong("select_time", date + DateUtils.DAY_IN_MILLIS);
			edit.commit();
			Intent appIntent = new Intent(
					ALARM_BROAD);
			// The same action and request code 0 produce an equal PendingIntent each time, so
			// cancel removes any earlier alarm from this code and only one backup alarm exists.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0,
					appIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sender);
			alarmManager.set(AlarmManager.RTC_WAKEUP, date + DateUtils.DAY_IN_MILLIS, sender);
			
			Log.e("doll", String.valueOf(date + DateUtils.DAY_IN_MILLIS));
		
		} else if (isSelectWeek) {
			// Weekly schedule: the same advance-and-save step as the daily one, one week at a
			// time.
			long date = changeSp.getLong("select_date", 0l);
			SharedPreferences.Editor edit = changeSp.edit();
			edit.putLong("select_date", date + DateUtils.WEEK_IN_MILLIS);
			edit.commit();
			Intent appIntent = new Intent(
					ALARM_BROAD);
			PendingIntent sender = PendingIntent.getBroadcast(this, 0,
					appIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sender);
			alarmManager.set(AlarmManager.RTC_WAKEUP, date + DateUtils.WEEK_IN_MILLIS, sender);
			Log.e("doll", String.valueOf(date + DateUtils.WEEK_IN_MILLIS));
		}else{
			// Neither option is selected, so the pending alarm is cancelled and automatic backups
			// stop.
			Intent appIntent = new Intent(
					ALARM_BROAD);
			PendingIntent sender = PendingIntent.getBroadcast(this, 0,
					appIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sender);
		}
	}
}
