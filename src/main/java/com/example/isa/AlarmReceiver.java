/*
 * Receives the broadcast of the pending alarm and starts TaskIntentService again, so each firing
 * runs another check.
 */
package com.example.isa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// the alarm set by TaskIntentService runs the next check
		context.startService(new Intent(context, TaskIntentService.class));
	}
}
