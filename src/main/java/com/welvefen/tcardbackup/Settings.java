/*
 * Backup-schedule controller attached to UIRootActivity's views: it restores check boxes, labels
 * and stored timestamps from a private preferences file, opens SetTime or SetDate to pick a new
 * time, and arms or cancels a wake-up alarm. Data runs from a picker's result through
 * onActivityResult into the fields, the button labels and the preferences, then into AlarmManager
 * when the matching box is checked. Constructor order matters: views are found first, initData
 * sets default labels, listeners are attached, and initPreferences replaces the defaults with
 * saved values. Daily and weekly alarms share one PendingIntent, so only one schedule is live at a
 * time.
 */
package com.welvefen.tcardbackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.welvefen.tcardbackup.util.Log;

import java.util.Locale;

public class Settings implements View.OnClickListener {
    /**
     * Name of the preferences file that every read and write here uses; the keys below name values
     * inside it.
     */
    final static String SETTING = "com.welvefen.tcardbackupI559";
    /**
     * The STR_BTN_* keys serve both as preference keys and as the extra names in the SetTime and
     * SetDate results.
     */
    final static String STR_BTN_TIME = "str_time";
    final static String STR_BTN_DATE = "str_date";
    final static String STR_BTN_WEEK = "str_week";
    final static String CHECK_TIME = "check_time";
    final static String CHECK_DATE = "check_date";
    final static String CHECK_OVER = "check_over";
    final static String CHECK_NEW = "check_new";
    final static String SELECT_TIME = "select_time";
    final static String SELECT_DATE = "select_date";
    /**
     * Action of the broadcast the alarm fires; the cancel path builds the same intent so that it
     * matches.
     */
    static final String ALARM_BROAD = "com.android.alarmclock.ALARM_ALERT";
    static final String BOOT_SETTING_PREFERENCE = "ck_pf";

    protected String str_time, str_date;
    /**
     * Weekday index 0 to 6 with 0 as Sunday, passed to SetDate and to getWeekStr.
     */
    protected int week_index;
    protected Button btn_time, btn_date;
    protected CheckBox check_Time, check_Date, check_Over, check_New;
    protected final String[]    WEEK_CN         = new String[] { "星期日", "星期一",
        "星期二", "星期三", "星期四", "星期五", "星期六" };
    private final String[]    WEEK_EN         = new String[] { "Sunday", "Monday",
        "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    /**
     * 用于存储选中的时间值
     */
    protected long time_value, date_value;
    private UIRootActivity uiRoot;
    protected AlarmManager alarm;

    Settings(UIRootActivity context) {
        uiRoot = context;
        initView();
        initData();
        setListener();
        initPreferences();
    }

    /**
     * Runs last in the constructor, so the views exist and str_time/str_date already hold
     * defaults; if a read throws, the stack trace is printed and the fields not yet set keep those
     * defaults. With nothing stored, overwrite starts checked, the other three unchecked, and both
     * timestamps 0.
     */
    private void initPreferences() {
        try {
            SharedPreferences preference = uiRoot.getSharedPreferences(SETTING,
                    Context.MODE_PRIVATE);
            check_Time.setChecked(preference.getBoolean(CHECK_TIME, false));
            check_Date.setChecked(preference.getBoolean(CHECK_DATE, false));
            check_Over.setChecked(preference.getBoolean(CHECK_OVER, true));
            check_New.setChecked(preference.getBoolean(CHECK_NEW, false));
            time_value = preference.getLong(SELECT_TIME, 0);
            date_value = preference.getLong(SELECT_DATE, 0);
            String time = preference.getString(STR_BTN_TIME, uiRoot
                    .getString(R.string.str_default_time));
            btn_time.setText(time);
            str_time = time;
            String date = preference.getString(STR_BTN_DATE, uiRoot
                    .getString(R.string.str_default_week));
            int week = preference.getInt(STR_BTN_WEEK, 0);
            String weekName = this.getWeekStr(week);
            Log.e("kaelo","==="+weekName);
            week_index = week;
            // The date button shows the weekday name plus the stored "hh:mm", e.g. week 1 and
            // "08:30" give "Monday 08:30" in English, while str_date keeps only the time part that
            // SetDate parses.
            btn_date.setText(weekName + " " + date);
            str_date = date;
            Log.e("kaelo", "initPreferences: check_Time="
                    + check_Time.isChecked() + " check_Date="
                    + check_Date.isChecked() + " check_Over="
                    + check_Over.isChecked() + " check_New="
                    + check_New.isChecked());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Maps a weekday index to a name, using the Chinese table when the default locale language is
     * "zh" and the English one otherwise; an index outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getWeekStr(int week){
        Log.e("kaelo","week="+week);
        String language  = Locale.getDefault().getLanguage(); 
        Log.e("kaelo","language="+language);
        String s ;
        if(language.equalsIgnoreCase("zh")){
            Log.e("kaelo","language=zh");
            s = WEEK_CN[week];
        }else{
            Log.e("kaelo","language=en");
            s = WEEK_EN[week];
        }
        
        return s;
    }
    private void initView() {
        btn_time = (Button) uiRoot.findViewById(R.id.btn_SelecTime);
        btn_date = (Button) uiRoot.findViewById(R.id.btn_SelectDate);
        check_Time = (CheckBox) uiRoot.findViewById(R.id.CheckBox_Time);
        check_Date = (CheckBox) uiRoot.findViewById(R.id.CheckBox_Date);
        check_Over = (CheckBox) uiRoot.findViewById(R.id.CheckBox_Over);
        check_New = (CheckBox) uiRoot.findViewById(R.id.CheckBox_New);
    }

    /**
     * Default labels, overwritten by initPreferences when stored values exist.
     */
    public void initData() {
        str_time = uiRoot.getString(R.string.str_default_time);
        str_date = uiRoot.getString(R.string.str_default_week);
    }

    private void setListener() {
        btn_time.setOnClickListener(this);
        btn_date.setOnClickListener(this);
        check_Time.setOnClickListener(this);
        check_Date.setOnClickListener(this);
        check_Over.setOnClickListener(this);
        check_New.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Request codes 1 and 2 are passed, but onActivityResult branches on the result codes the
        // pickers set, which use the same numbers.
        if (v == btn_time) {
            Intent intent = new Intent(uiRoot, SetTime.class);
            intent.putExtra("initHH", str_time);
            uiRoot.startActivityForResult(intent, 1);
        }
        if (v == btn_date) {
            Intent intent = new Intent(uiRoot, SetDate.class);
            // SetDate reads the hour and minute from this text and the weekday from week_index.
            intent.putExtra("initWeek", str_date);
            intent.putExtra("week", week_index);
            uiRoot.startActivityForResult(intent, 2);
        }
        // The click has already toggled check_Time, so isChecked gives the new state. Checking it
        // clears weekly, saves daily as the only schedule and arms the alarm at time_value.
        // Unchecking saves both off and cancels the shared alarm.
        if (v == check_Time) {
            check_Date.setChecked(false);
            if (check_Time.isChecked()) {
                setValue(true, false, check_Over.isChecked(), check_New
                        .isChecked(), time_value, date_value);
                setDayAlarm(this.time_value);
            } else {
                setValue(false, false, check_Over.isChecked(), check_New
                        .isChecked(), time_value, date_value);
                cancelAlarm();
            }

        }// 设置每天备份
        // Mirror of the daily branch for the weekly box, using date_value.
        if (v == check_Date) {
            check_Time.setChecked(false);
            if (check_Date.isChecked()) {
                setValue(false, true, check_Over.isChecked(), check_New
                        .isChecked(), time_value, date_value);
                setWeekAlarm(this.date_value);
            } else {
                setValue(false, false, check_Over.isChecked(), check_New
                        .isChecked(), time_value, date_value);
                cancelAlarm();
            }
        }// 设置每周备份
        // Overwrite and new file are exclusive; both are saved as the boxes show after the tap.
        if (v == check_Over) {
            check_New.setChecked(false);
            setValue(check_Time.isChecked(), check_Date.isChecked(), check_Over.isChecked(),
                    false, time_value, date_value);

        }
        if (v == check_New) {
            check_Over.setChecked(false);
            setValue(check_Time.isChecked(), check_Date.isChecked(), false,
                    check_New.isChecked(), time_value, date_value);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker closed with Cancel finishes without setResult, so data is null and nothing
        // changes.
        if (data != null) {
            Log.e("kaelo", "resultCode=" + resultCode);
            // Result 1 comes from SetTime: the new timestamp and label are stored, and the daily
            // alarm is re-armed only if daily backup is on. For example, "07:45" becomes both the
            // button text and the STR_BTN_TIME preference.
            if (resultCode == 1) {
                time_value = data.getLongExtra("time", 0);
                str_time = data.getStringExtra(STR_BTN_TIME);

                btn_time.setText(str_time);
                setValue(check_Time.isChecked(), check_Date.isChecked(),
                        check_Over.isChecked(), check_New.isChecked(),
                        this.time_value, this.date_value);
                setTimeValue(str_time);
                if (check_Time.isChecked())
                    setDayAlarm(this.time_value);
            }
            // Result 2 comes from SetDate: the timestamp, time label and weekday are stored under
            // separate keys so that initPreferences can rebuild the button text, and the weekly
            // alarm is re-armed only if weekly backup is on.
            if (resultCode == 2) {
                date_value = data.getLongExtra("date", 0);
                str_date = data.getStringExtra(STR_BTN_DATE);
                week_index = data.getIntExtra(STR_BTN_WEEK, 0);
                Log.e("doll", "week_index===" + week_index);
                String weekName = this.getWeekStr(week_index);
                btn_date.setText(weekName + " " + str_date);
                Log.e("kaelo", "onActivityResult resultCode=2:" + date_value);
                setValue(check_Time.isChecked(), check_Date.isChecked(),
                        check_Over.isChecked(), check_New.isChecked(),
                        this.time_value, this.date_value);
                setDateValue(str_date);
                setWeek(week_index);
                if (check_Date.isChecked())
                    setWeekAlarm(this.date_value);
            }
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm at the given wall-clock time that does not repeat. The
     * intent action and request code 0 equal those in setDayAlarm and cancelAlarm, so getBroadcast
     * yields a matching PendingIntent: this replaces any daily alarm, and cancelAlarm removes it.
     */
    private void setWeekAlarm(long time) {
        Log.e("kaelo", "setAlarm = " + time);
        alarm = (AlarmManager) uiRoot.getSystemService(Service.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_BROAD);
        PendingIntent pend = PendingIntent.getBroadcast(uiRoot, 0, intent, 0);
        alarm.set(AlarmManager.RTC_WAKEUP, time, pend);
    }

    /**
     * Rebuilds the same broadcast PendingIntent so that AlarmManager.cancel matches whichever of
     * the two alarms is set.
     */
    private void cancelAlarm() {
        alarm = (AlarmManager) uiRoot.getSystemService(Service.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_BROAD);
        PendingIntent pend = PendingIntent.getBroadcast(uiRoot, 0, intent, 0);
        alarm.cancel(pend);
    }

    /**
     * Same as setWeekAlarm; the two differ only in their callers.
     */
    private void setDayAlarm(long time) {
        Log.e("kaelo", "setAlarm = " + time);
        alarm = (AlarmManager) uiRoot.getSystemService(Service.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_BROAD);
        PendingIntent pend = PendingIntent.getBroadcast(uiRoot, 0, intent, 0);
        alarm.set(AlarmManager.RTC_WAKEUP, time, pend);
    }

    /**
     * Writes all six schedule values in one commit, so every call must pass the full current
     * state; commit writes synchronously before returning.
     */
    private void setValue(boolean time, boolean date, boolean over,
            boolean newback, long select_time, long select_date) {
        Log.e("kaelo", "time=" + time + " date=" + date + " over=" + over
                + " newback=" + newback);
        SharedPreferences preference = uiRoot.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        Editor editor = preference.edit();
        editor.putBoolean(CHECK_TIME, time);
        editor.putBoolean(CHECK_DATE, date);
        editor.putBoolean(CHECK_OVER, over);
        editor.putBoolean(CHECK_NEW, newback);
        editor.putLong(SELECT_TIME, select_time);
        editor.putLong(SELECT_DATE, select_date);
        editor.commit();
    }

    /**
     * This and the next two setters each commit one key alone; they run right after setValue when
     * a picker returns.
     */
    private void setTimeValue(String time) {
        SharedPreferences preference = uiRoot.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        Editor editor = preference.edit();
        editor.putString(STR_BTN_TIME, time);
        editor.commit();
    }

    private void setDateValue(String date) {
        SharedPreferences preference = uiRoot.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        Editor editor = preference.edit();
        editor.putString(STR_BTN_DATE, date);
        editor.commit();
    }

    private void setWeek(int week) {
        SharedPreferences preference = uiRoot.getSharedPreferences(SETTING,
                Context.MODE_PRIVATE);
        Editor editor = preference.edit();
        editor.putInt(STR_BTN_WEEK, week);
        editor.commit();
    }
}
