/*
 * Handles a fired alarm broadcast. It reads the alarm id, message and sound/vibrate flag from the
 * intent, re-arms the same intent when an interval is set, then opens ClockAlarmActivity with
 * those values.
 */
package com.pelroto.lib.alarmmanager.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClockAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "ClockAlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {

		//获取闹钟ID
		int ID = intent.getIntExtra("id", -1);
		//获取附加信息
		String msg = intent.getStringExtra("msg");

		long intervalMillis = intent.getLongExtra("intervalMillis", 0);
		// An interval of 0, which is also the default when the extra is absent, means a one-shot
		// alarm. Otherwise the next alarm is set from the current time, not from the trigger time,
		// and reuses the same intent with all its extras.
		if (intervalMillis != 0) {
			//设置了时间间隔时，提前设置下一次闹钟
			AlarmManagerUtil.setAlarmTime(context, System.currentTimeMillis() + intervalMillis, intent);
		}

		int flag = intent.getIntExtra("soundOrVibrator", 0);

		Log.e(TAG, "ID = " + ID + ", msg = " + msg);

		//打开闹钟提醒界面
		Intent in = new Intent(context, ClockAlarmActivity.class);
		//将闹钟ID和附加信息传递给提醒界面
		in.putExtra("id", ID);
		in.putExtra("msg", msg);
		in.putExtra("flag", flag);
		//从广播中启动activity必须设置此标志
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(in);
	}

}
