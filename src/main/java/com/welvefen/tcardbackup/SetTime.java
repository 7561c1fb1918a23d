/*
 * Daily-time picker activity: two Switcher wheels choose hour and minute, and OK returns result
 * code 1 with a millisecond timestamp for today at that time and an "hh:mm" label. After onCreate,
 * a message posted from a background thread to the handler presets the wheels from the "initHH"
 * extra. Cancel just finishes, so the caller gets no data.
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

public class SetTime extends Activity {

    private Button btn_ok;
    private Button btn_cancel;
    private Switcher switcher1;
    private Switcher switcher2;
    private String[] data1;
    private String[] data2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.switcher_main);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        switcher1 = (Switcher) findViewById(R.id.switcher1);
        switcher2 = (Switcher) findViewById(R.id.switcher2);
        data1 = getResources().getStringArray(R.array.hour);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                R.layout.switcher_view, data1);
        switcher1.setAdapter(adapter1);

        data2 = getResources().getStringArray(R.array.minute);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                R.layout.switcher_view, data2);
        switcher2.setAdapter(adapter2);

        btn_ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // These strings form only the label; the Calendar below uses the wheel positions,
                // so position n in the hour and minute arrays must stand for value n.
                String hh = data1[switcher1.getSelection()];
                String mm = data2[switcher2.getSelection()];
                // The Calendar starts at now, so time is today at the chosen hour and minute and may
                // already be past.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, switcher1.getSelection());
                calendar.set(Calendar.MINUTE, switcher2.getSelection());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long time = calendar.getTimeInMillis();
                Intent intent = new Intent(SetTime.this, UIRootActivity.class);
                intent.putExtra("time", time);
                intent.putExtra(Settings.STR_BTN_TIME, hh + ":" + mm);
                // Result code 1 is the value the caller checks before reading "time" and the
                // label.
                SetTime.this.setResult(1, intent);
                SetTime.this.finish();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                SetTime.this.finish();
            }
        });

        initValue();
    }

    private void initValue() {
        // Presets go through the handler so they run later on the activity's main thread, once the
        // adapters set in onCreate are in place.
        new Thread() {
            public void run() {
                Message msg = new Message();
                handler.sendMessage(msg);
            }
        }.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String receive = getIntent().getStringExtra("initHH");
            Log.e("kaelo",receive);
            // The extra must be non-null and hold "HH:mm": "07:45" splits at index 2 into 7 and
            // 45, which become the wheel positions. Text without a colon makes substring throw.
            int index = receive.indexOf(":");
            int hh = Integer.parseInt(receive.substring(0, index));
            int mm = Integer.parseInt(receive.substring(index + 1));
            switcher1.setSelection(hh, false);
            switcher2.setSelection(mm, false);
        }
    };
}
