/*
 * Standalone activity showing the backup layout, whose only logic pairs its four check boxes so
 * that daily and weekly, and overwrite and new, exclude each other. It logs the current time on
 * creation. The two buttons get this listener too, but clicks on them fall through every branch.
 */
package com.welvefen.tcardbackup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Calendar;

public class SettingUI extends Activity implements View.OnClickListener{
  private Button btn_time, btn_date;
  private CheckBox check_Time, check_Date, check_Over, check_New;
  View view;
  String[] data0 = { "january", "february", "march", "april", "may", "june",
      "july", "august", "september", "october", "november", "december" };
  String[] data1 = { "0 zero", "1 one", "2 two", "3 three", "4 four",
      "5 five", "6 six", "7 seven", "8 eight", "9 nine" };
  String[] data2 = { "0 null", "1 eins", "2 zwei", "3 drei", "4 vier",
      "5 fünf", "6 sechs", "7 sieben", "8 acht", "9 neun" };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.backup);

    Calendar c = Calendar.getInstance();
    Log.e("doll", c.getTime().toString());
    // initView must run first, since setListener registers on the views it finds.
    initView();
    setListener();
  }

  private void initView() {
    btn_time = (Button) findViewById(R.id.btn_SelecTime);
    btn_date = (Button) findViewById(R.id.btn_SelectDate);
    check_Time = (CheckBox) findViewById(R.id.CheckBox_Time);
    check_Date = (CheckBox) findViewById(R.id.CheckBox_Date);
    check_Over = (CheckBox) findViewById(R.id.CheckBox_Over);
    check_New = (CheckBox) findViewById(R.id.CheckBox_New);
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
     // The tapped box keeps the state its own click gave it and only its partner is cleared, so at
     // most one of each pair stays checked. Nothing here is saved.
     if(v == check_Time){
        check_Date.setChecked(false);
     }
     if(v== check_Date){
        check_Time.setChecked(false);
     }
     if(v == check_Over){
       check_New.setChecked(false);
     }
     if(v == check_New){
       check_Over.setChecked(false);
     }
  }
}
