package com.meldetec.ecg.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

public class OnBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Choose which Receiver is going to handle the alarm intent.
		Intent alarmIntent = new Intent(context, OnAlarmReceiver.class);

		// Same request code and intent on every boot, so this yields the same PendingIntent and
		// the new alarm replaces any earlier one.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,
				OnAlarmReceiver.RECEIVER_REQUEST_CODE_SYNCHRONIZE_DB,
				alarmIntent, 0);

		// Set the alarm for 1am tomorrow.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.DAY_OF_MONTH, 1); // set for tomorrow
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		// nextInt(31) yields 0 to 30, so the first alarm lands between 1:00 and 1:30 tomorrow;
		// seconds and milliseconds keep the current time's values.
		int rand_minutes = new Random().nextInt(31);
		calendar.set(Calendar.MINUTE, rand_minutes); // random minute within the first half hour

		// Ask the AlarmManager to invoke the Intent.
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device. Inexact repeating lets the system shift each daily firing.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, // inexact
				alarmPendingIntent);

	}
}
