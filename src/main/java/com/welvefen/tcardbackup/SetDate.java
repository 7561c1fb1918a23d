/*
 * Weekly-time picker activity: three Switcher wheels choose weekday, hour and minute, and OK
 * returns result code 2 with the weekday index, a millisecond timestamp and an "hh:mm" label. The
 * wheels are preset after onCreate by a message posted from a short-lived thread to the handler,
 * which parses the incoming "initWeek" text and the "week" index. Cancel finishes without setting
 * a result, so the caller receives null data.
 */
package com.welvefen.tcardbackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.welvefen.tcardbackup.util.Log;

import java.util.Calendar;

public class SetDate extends Activity {
    private Button btn_ok;
    private Button btn_cancel;
	private Switcher switcher0;
	private Switcher switcher1;
	private Switcher switcher2;
	private String[] data0;
    private String[] data1;
    private String[] data2;
    private final String[] WEEK_CN = new String[] { "星期日", "星期一", "星期二", "星期三",
        "星期四", "星期五", "星期六" };
    private final String[] WEEK_EN = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday",
        "Thursday", "Friday", "Saturday" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.switcher_date);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
		switcher0 = (Switcher) findViewById(R.id.switcher0);
		switcher1 = (Switcher) findViewById(R.id.switcher1);
		//切换星期
		data0 = getResources().getStringArray(R.array.week);		
		ArrayAdapter<String> adapter0 = new ArrayAdapter<String>(this,
		        R.layout.switcher_view, data0);
		switcher0.setAdapter(adapter0);
        data1 = getResources().getStringArray(R.array.hour);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                R.layout.switcher_view, data1);
        switcher1.setAdapter(adapter1);

		data2 = getResources().getStringArray(R.array.minute);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				R.layout.switcher_view, data2);
		switcher2 = (Switcher) findViewById(R.id.switcher2);
		switcher2.setAdapter(adapter2);
		btn_ok.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View arg0) {
				
				// The weekday wheel index is sent unchanged, 0 for the first entry of
				// R.array.week; for the Calendar it is shifted by one because Calendar numbers
				// Sunday as 1, so index 0 must be Sunday.
				int week=switcher0.getSelection();
				String hh = data1[switcher1.getSelection()];
				String mm = data2[switcher2.getSelection()];
				Log.e("doll", "week "+week+" hh "+hh+" mm "+ mm);
				Log.e("doll", "switcher0.getSelection() "+switcher0.getSelection()
						+" switcher0.getSelection() "+switcher1.getSelection()+" switcher0.getSelection() "+switcher2.getSelection());
				Calendar calendar = Calendar.getInstance();
				// Setting DAY_OF_WEEK keeps the date inside the current week, so date can be earlier
				// than now.
				calendar.set(Calendar.DAY_OF_WEEK,switcher0.getSelection()+1);
				// The wheel positions, not the shown strings, become hour and minute, so the hour
				// and minute arrays must hold value n at position n; hh and mm above feed only the
				// label.
				calendar.set(Calendar.HOUR_OF_DAY, switcher1.getSelection());
				calendar.set(Calendar.MINUTE,switcher2.getSelection());
	        	calendar.set(Calendar.SECOND, 0);
	        	calendar.set(Calendar.MILLISECOND, 0);
	        	long date = calendar.getTimeInMillis();
				Intent intent = new Intent(SetDate.this,UIRootActivity.class);
				intent.putExtra(Settings.STR_BTN_WEEK, week);
				intent.putExtra("date", date);
				intent.putExtra(Settings.STR_BTN_DATE, hh + ":" + mm);
                // Result code 2 is the value the caller branches on to read these extras.
                SetDate.this.setResult(2,intent);
                SetDate.this.finish();

			}
		});
	        btn_cancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	                SetDate.this.finish();
	            }
	        });
	       initValue();
	}
	  private void initValue()
	  {
	    // The message goes through the handler so the presets are applied later on the activity's
	    // main thread, after onCreate has attached the adapters.
	    new Thread(){
	      public void run() {
	        Message msg = new Message();
	        handler.sendMessage(msg);
	      }
	    }.start();
	  }
	  Handler handler = new Handler()
	  {
	    @Override
	    public void handleMessage(Message msg) {
	      super.handleMessage(msg);

        // Text looks like "<week> HH:mm"
        String receive = getIntent().getStringExtra("initWeek");
        int index=0;
        // Without a space, spaceIndex is -1 and the hour is read from index 0, so both "08:30" and
        // "Monday 08:30" give hour 8 and minute 30 (for the latter: space at 6, colon at 9,
        // substring(7, 9) is "08"). Text without a colon makes substring throw.
        int colonIndex = receive.indexOf(":");
        int spaceIndex = receive.indexOf(" ");
        
        int hh = Integer.parseInt(receive.substring(spaceIndex+1, colonIndex));
        int mm = Integer.parseInt(receive.substring(colonIndex + 1));
        // A missing "week" extra gives index 0.
        index=getIntent().getIntExtra("week", 0);   
	      switcher0.setSelection(index, false);
        switcher1.setSelection(hh, false);
        switcher2.setSelection(mm, false);
	    }
	  };
}
