/*
 * Starts BackService each time a broadcast reaches this receiver, so every delivery runs one
 * backup and reschedules the next alarm.
 */
package com.welvefen.tcardbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvefen.tcardbackup.util.Log;

public class Broadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("xiaoqi", "onReceive");
		Intent in = new Intent(context, BackService.class);
		context.startService(in);
	}
}
